/*
 * The common base for the server side of a SASL mechanism. It stores the mechanism name and
 * configuration, holds the credentials provider and the authenticated user, and leaves the
 * exchange and the negotiated qop to subclasses. getAuthorizationID and getNegotiatedProperty
 * answer only once isComplete is true, and wrap and unwrap always throw.
 */
package garnono.sasl;

import garnono.sasl.digestmd5.DigestMD5HashMapAuthInfoProvider;

import java.util.Hashtable;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Base of the server side of a SASL mechanism. No security layer is offered, so wrap and unwrap
 * always refuse.
 */
public abstract class ServerMechanism implements SaslServer {

	private final String mechanism;

	/**
	 * Step of the exchange; each mechanism says what its values mean.
	 */
	protected int state = 0;
	/**
	 * The configuration given to the constructor; the authenticator is activated with it.
	 */
	protected Hashtable properties;
	/**
	 * Where passwords are read from. The HashMap provider is the only one there is.
	 */
	protected BaseAuthInfoServices authenticator = new DigestMD5HashMapAuthInfoProvider();
	/**
	 * The user that the mechanism authenticated; set when verification succeeds.
	 */
	protected String authorizationID = null;

	/**
	 * protocol, serverName and cbh are ignored, so a server mechanism never receives a callback
	 * handler through this base.
	 */
	public ServerMechanism(String mechanism, String protocol, String serverName, Hashtable props, CallbackHandler cbh) {
		this.mechanism = mechanism;
		this.properties = props;
	}

	public String getMechanismName() {
		return mechanism;
	}

	public String getAuthorizationID() {
		if (!isComplete()) {
			throw new IllegalStateException("Authentication is not complete");
		}
		// This is null if the subclass reached completion without setting authorizationID.
		return authorizationID;
	}

	/**
	 * Answers Sasl.QOP with the negotiated qop, any other name with null.
	 */
	public Object getNegotiatedProperty(String propName) {
		if (!isComplete()) {
			throw new IllegalStateException("Authentication is not complete");
		}
		// Any name other than Sasl.QOP, null included, gives null.
		return Sasl.QOP.equals(propName) ? getNegotiatedQOP() : null;
	}

	public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
		throw new IllegalStateException("No security layer was negotiated");
	}

	public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
		throw new IllegalStateException("No security layer was negotiated");
	}

	protected abstract String getNegotiatedQOP();
}
