/*
 * An abstract source of user credentials that server mechanisms consult. activate reads the
 * provider's configuration from a context map, contains and lookup answer queries against it, and
 * passivate releases it, so queries belong between those two calls. Each subclass gets a Commons
 * Logging logger for its own class and a log prefix built from its class name.
 */
package garnono.sasl;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the providers that a server mechanism reads authentication information from.
 */
public abstract class BaseAuthInfoServices {

	private final Log logger = LogFactory.getLog(getClass());

	protected Log getLogger() {
		return logger;
	}

	protected String getLoggingPrefix() {
		return getClass().getName() + ": ";
	}

	/**
	 * Reads the provider's configuration from context.
	 */
	public abstract void activate(Map context) throws AuthException;

	/**
	 * Releases what activate read.
	 */
	public abstract void passivate() throws AuthException;

	/**
	 * Returns true when the provider knows userName.
	 */
	public abstract boolean contains(String userName) throws AuthException;

	/**
	 * Returns the credentials of the user that userID names.
	 */
	public abstract Map lookup(Map userID) throws AuthException;
}
