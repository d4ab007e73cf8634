/*
 * Runs whole DIGEST-MD5 exchanges: DigestMD5Server against DigestMD5Client, and each of them
 * against the JDK's DIGEST-MD5 provider obtained through Sasl.createSaslClient and
 * Sasl.createSaslServer. serverProps and clientProps build matching configurations with the same
 * user, password and realm, so an exchange built from them completes; tests copy and edit them to
 * cover callbacks, missing credentials and charset handling. An exchange takes three messages: the
 * server's first challenge, produced from a null or empty response, then the client's digest
 * response, then the server's rspauth, which the client verifies.
 */
package garnono.sasl.digestmd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.Test;

/**
 * Whole exchanges between DigestMD5Client and DigestMD5Server, set up as Test.main sets them up.
 */
public class DigestMD5ExchangeTest {

	/**
	 * Holds a Latin-1 letter, which RFC 2831 hashes as ISO-8859-1 even when the charset is UTF-8.
	 */
	static final String PASSWORD = "t\u00e9stpassword";

	/**
	 * Server side: offers auth and auth-int, a single realm, md5-sess and UTF-8, and a password
	 * store that maps each realm to a map of user to password. A new table is built on every call,
	 * so tests may change it freely.
	 */
	static Hashtable serverProps() {
		Hashtable table = new Hashtable();
		ArrayList qops = new ArrayList();
		qops.add("auth");
		qops.add("auth-int");
		table.put(DigestMD5Params.QOPS, qops);
		ArrayList realms = new ArrayList();
		realms.add("realm.example");
		table.put(DigestMD5Params.REALMS, realms);
		table.put(DigestMD5Params.ALGORITHM, "md5-sess");
		table.put(DigestMD5Params.CHARSET, "UTF-8");
		HashMap users = new HashMap();
		users.put("testuser", PASSWORD);
		HashMap storage = new HashMap();
		storage.put("realm.example", users);
		table.put(DigestMD5Params.PASSWORD_STORAGE, storage);
		return table;
	}

	/**
	 * Client side: the same user, password and realm. HOST and SERV_TYPE give the digest-uri
	 * xmpp/realm.example, and the qops list allows only auth, so auth is what both sides
	 * negotiate.
	 */
	static Hashtable clientProps() {
		Hashtable table = new Hashtable();
		table.put("garnono.sasl.username", "testuser");
		table.put("garnono.sasl.password", PASSWORD);
		table.put(DigestMD5Params.REALM, "realm.example");
		table.put(DigestMD5Params.HOST, "realm.example");
		table.put(DigestMD5Params.SERV_TYPE, "xmpp");
		ArrayList qops = new ArrayList();
		qops.add("auth");
		table.put(DigestMD5Params.QOPS, qops);
		return table;
	}

	@Test
	public void exchangeCompletesOnBothSides() throws Exception {
		DigestMD5Server server = new DigestMD5Server(serverProps(), null);
		DigestMD5Client client = new DigestMD5Client(null, clientProps(), null);

		// The server's first call, given null, yields the opening challenge, and the client
		// answers it with its digest response.
		byte[] response = client.evaluateChallenge(server.evaluateResponse(null));
		byte[] rspauth = server.evaluateResponse(response);
		assertTrue(server.isComplete());
		// After verifying rspauth the client has nothing more to send, so it returns null.
		assertNull(client.evaluateChallenge(rspauth));
		assertTrue(client.isComplete());

		assertEquals("auth", server.getNegotiatedProperty(Sasl.QOP));
		assertEquals("auth", client.getNegotiatedProperty(Sasl.QOP));
		assertEquals("testuser", server.getAuthorizationID());
	}

	/**
	 * Runs a whole exchange and checks that both sides complete.
	 */
	static void assertCompletes(SaslServer server, SaslClient client) throws SaslException {
		// The exchange opens with an empty array, which both this server and the JDK's accept as
		// the first call.
		byte[] response = client.evaluateChallenge(server.evaluateResponse(new byte[0]));
		// The client's reply to rspauth is discarded; only completion is checked.
		client.evaluateChallenge(server.evaluateResponse(response));
		assertTrue(server.isComplete());
		assertTrue(client.isComplete());
	}

	/**
	 * Answers the callbacks of DigestMD5Client and of the JDK's DIGEST-MD5 client and server with
	 * the test user; DigestMD5Client asks for the realm with a NameCallback.
	 */
	static final CallbackHandler HANDLER = new CallbackHandler() {
		public void handle(Callback[] callbacks) {
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof NameCallback) {
					NameCallback nameCB = (NameCallback) callbacks[i];
					// Prompts beginning with realm get the realm, and every other name prompt gets
					// the user name.
					nameCB.setName(nameCB.getPrompt().startsWith("realm") ? "realm.example" : "testuser");
				} else if (callbacks[i] instanceof PasswordCallback) {
					((PasswordCallback) callbacks[i]).setPassword(PASSWORD.toCharArray());
				} else if (callbacks[i] instanceof RealmCallback) {
					((RealmCallback) callbacks[i]).setText("realm.example");
				} else if (callbacks[i] instanceof AuthorizeCallback) {
					((AuthorizeCallback) callbacks[i]).setAuthorized(true);
				}
			}
		}
	};

	@Test
	public void clientAsksItsHandlerForMissingCredentials() throws Exception {
		// With username, password and realm removed, the client must take them from HANDLER; the
		// same props without a handler make the first challenge fail.
		Hashtable props = clientProps();
		props.remove("garnono.sasl.username");
		props.remove("garnono.sasl.password");
		props.remove(DigestMD5Params.REALM);
		assertCompletes(new DigestMD5Server(serverProps(), null), new DigestMD5Client(null, props, HANDLER));

		final DigestMD5Client client = new DigestMD5Client(null, props, null);
		final byte[] challenge = new DigestMD5Server(serverProps(), null).evaluateResponse(null);
		assertThrows(SaslException.class, () -> client.evaluateChallenge(challenge));
	}

	@Test
	public void negotiatedValuesWaitForCompletionAndNoLayerIsOffered() throws Exception {
		final DigestMD5Server server = new DigestMD5Server(serverProps(), null);
		final DigestMD5Client client = new DigestMD5Client(null, clientProps(), null);
		assertThrows(IllegalStateException.class, () -> server.getNegotiatedProperty(Sasl.QOP));
		assertThrows(IllegalStateException.class, () -> server.getAuthorizationID());
		assertThrows(IllegalStateException.class, () -> client.getNegotiatedProperty(Sasl.QOP));

		assertCompletes(server, client);
		assertThrows(IllegalStateException.class, () -> server.wrap(new byte[1], 0, 1));
		assertThrows(IllegalStateException.class, () -> server.unwrap(new byte[1], 0, 1));
		assertThrows(IllegalStateException.class, () -> client.wrap(new byte[1], 0, 1));
		assertThrows(IllegalStateException.class, () -> client.unwrap(new byte[1], 0, 1));
	}

	@Test
	public void jdkClientCompletesAgainstServer() throws Exception {
		Hashtable props = serverProps();
		// The charset is changed to lower-case utf-8 before the JDK client reads the challenge.
		props.put(DigestMD5Params.CHARSET, "utf-8");
		assertCompletes(new DigestMD5Server(props, null),
				Sasl.createSaslClient(new String[] {"DIGEST-MD5"}, null, "xmpp", "realm.example", null, HANDLER));
	}

	@Test
	public void clientCompletesAgainstJdkServer() throws Exception {
		// The JDK server takes the password from the same HANDLER, and its AuthorizeCallback is
		// approved there.
		assertCompletes(Sasl.createSaslServer("DIGEST-MD5", "xmpp", "realm.example", null, HANDLER),
				new DigestMD5Client(null, clientProps(), null));
	}

	@Test
	public void serverWithoutCharsetAuthenticates() throws Exception {
		Hashtable props = serverProps();
		props.remove(DigestMD5Params.CHARSET);
		// A character outside ISO-8859-1 is encoded the same way on both sides.
		((HashMap) ((HashMap) props.get(DigestMD5Params.PASSWORD_STORAGE)).get("realm.example")).put("testuser", "\u20ac");
		// The client gets the same password, so only the encoding could make the two digests
		// differ.
		Hashtable client = clientProps();
		client.put("garnono.sasl.password", "\u20ac");
		assertCompletes(new DigestMD5Server(props, null), new DigestMD5Client(null, client, null));
	}
}
