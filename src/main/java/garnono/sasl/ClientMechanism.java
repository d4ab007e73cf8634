/*
 * The common base for the client side of a SASL mechanism. It keeps the mechanism name, the
 * configuration table and an optional callback wrapper, and leaves the exchange itself and the
 * negotiated qop to subclasses. getNegotiatedProperty answers only after the subclass reports
 * completion. wrap and unwrap always throw IllegalStateException because no security layer exists,
 * and dispose does nothing.
 */
package garnono.sasl;

import java.io.IOException;
import java.util.Hashtable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the client side of a SASL mechanism. No security layer is offered, so wrap and unwrap
 * always refuse.
 */
public abstract class ClientMechanism implements SaslClient {

	private final Log logger = LogFactory.getLog(getClass());
	private final String mechanism;

	/**
	 * Step of the exchange; each mechanism says what its values mean.
	 */
	protected int state = 0;
	/**
	 * The configuration given to the constructor.
	 */
	protected Hashtable properties;
	/**
	 * Passes callbacks to the CallbackHandler given to the constructor; null when none was given.
	 */
	protected Handler handler = null;

	/**
	 * authorizationID, protocol and serverName are accepted but not stored here, so a subclass
	 * that needs them must keep them itself.
	 */
	public ClientMechanism(String mechanism, String authorizationID, String protocol, String serverName, Hashtable props,
			CallbackHandler cbh) {
		this.mechanism = mechanism;
		this.properties = props;
		// Without a CallbackHandler the handler field stays null, so subclasses must test it
		// before asking for missing credentials.
		if (cbh != null) {
			handler = new Handler(cbh);
		}
	}

	protected Log getLogger() {
		return logger;
	}

	protected String getLoggingPrefix() {
		return mechanism + ": ";
	}

	public String getMechanismName() {
		return mechanism;
	}

	/**
	 * Answers Sasl.QOP with the negotiated qop, any other name with null.
	 */
	public Object getNegotiatedProperty(String propName) {
		if (!isComplete()) {
			throw new IllegalStateException("Authentication is not complete");
		}
		// Only the QOP property is known; any other name, null included, yields null because
		// Sasl.QOP.equals(null) is false.
		return Sasl.QOP.equals(propName) ? getNegotiatedQOP() : null;
	}

	public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
		throw new IllegalStateException("No security layer was negotiated");
	}

	public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
		throw new IllegalStateException("No security layer was negotiated");
	}

	public void dispose() throws SaslException {
	}

	protected abstract String getNegotiatedQOP();

	/**
	 * Hands callbacks to a CallbackHandler.
	 */
	protected static class Handler {
		private final CallbackHandler cbh;

		Handler(CallbackHandler cbh) {
			this.cbh = cbh;
		}

		public void invokeCallback(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			cbh.handle(callbacks);
		}
	}
}
