/*
 * Checks how DigestMD5Server refuses bad responses: a wrong password, an unknown user, a realm or
 * qop it did not offer, a replayed nonce count, a missing cnonce and an oversized message. The
 * refusal helper produces a genuine client response and edits it with a single regex replacement
 * before the server evaluates it, so each case differs from a valid response in one place only.
 */
package garnono.sasl.digestmd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import garnono.sasl.InvalidCredentialsException;
import garnono.sasl.NoSuchUserException;

import java.util.Hashtable;

import javax.security.sasl.SaslException;

import org.junit.Test;

public class DigestMD5ServerTest {

	/**
	 * Answers the server's challenge with a client made from clientProps, edits the response with
	 * replaceFirst(regex, replacement), and returns what the server throws for it.
	 */
	private static SaslException refusal(Hashtable serverProps, Hashtable clientProps, String regex, String replacement)
			throws SaslException {
		final DigestMD5Server server = new DigestMD5Server(serverProps, null);
		// The client answers this server's own challenge, so the nonce and digest stay valid until
		// the edit.
		String response = new String(new DigestMD5Client(null, clientProps, null).evaluateChallenge(server.evaluateResponse(null)));
		final byte[] edited = response.replaceFirst(regex, replacement).getBytes();
		return assertThrows(SaslException.class, () -> server.evaluateResponse(edited));
	}

	private static SaslException refusal(String regex, String replacement) throws SaslException {
		return refusal(DigestMD5ExchangeTest.serverProps(), DigestMD5ExchangeTest.clientProps(), regex, replacement);
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
		Hashtable props = DigestMD5ExchangeTest.clientProps();
		props.put("garnono.sasl.password", "wrong");
		// Replacing ^ with nothing leaves the response unchanged, so only the credentials cause
		// the refusal. A known user with a wrong password gives InvalidCredentialsException, and
		// an unknown name gives NoSuchUserException.
		assertEquals(InvalidCredentialsException.class, refusal(DigestMD5ExchangeTest.serverProps(), props, "^", "").getClass());
		props.put("garnono.sasl.username", "nobody");
		assertEquals(NoSuchUserException.class, refusal(DigestMD5ExchangeTest.serverProps(), props, "^", "").getClass());
	}

	@Test
	public void realmAndQopTheServerDidNotOfferAreRefused() throws Exception {
		assertEquals("The realm that user specified is unavailable",
				refusal("realm=\"realm.example\"", "realm=\"other.example\"").getMessage());
		Hashtable noRealms = DigestMD5ExchangeTest.serverProps();
		// With no REALMS configured, the server accepts no realm, not even realm.example.
		noRealms.remove(DigestMD5Params.REALMS);
		assertEquals("The realm that user specified is unavailable",
				refusal(noRealms, DigestMD5ExchangeTest.clientProps(), "^", "").getMessage());
		// The server offers auth and auth-int, not auth-conf.
		assertEquals("The qop that user specified is unavailable", refusal("qop=\"auth\"", "qop=\"auth-conf\"").getMessage());
	}

	@Test
	public void replayedIncompleteAndOversizedResponsesAreRefused() throws Exception {
		// A count of zero sits below the first expected count of 1, so it is refused as a replay.
		assertEquals("This message is a replay message", refusal("nc=\"00000001\"", "nc=\"00000000\"").getMessage());
		assertEquals("Required attributes is missing in response: cnonce", refusal("cnonce=\"[0-9a-f]*\",", "").getMessage());

		final DigestMD5Server server = new DigestMD5Server(DigestMD5ExchangeTest.serverProps(), null);
		server.evaluateResponse(null);
		// A 4096-byte second message is larger than the server accepts.
		assertThrows(SaslException.class, () -> server.evaluateResponse(new byte[4096]));
	}

	@Test
	public void cnonceWithEqualsSignIsReadWhole() throws Exception {
		DigestMD5Server server = new DigestMD5Server(DigestMD5ExchangeTest.serverProps(), null);
		String nonce = new String(server.evaluateResponse(null)).replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
		// Builds a valid digest by hand with a cnonce ending in =, so the server's parser must not
		// split the value there; nc, qop and response are also sent unquoted.
		String response = new String(DigestMD5Util.computeResponse("testuser", "realm.example", DigestMD5ExchangeTest.PASSWORD,
				nonce, "Y24=", null, new Integer(1), "auth", "xmpp/realm.example", "UTF-8", true));
		server.evaluateResponse(("username=\"testuser\",realm=\"realm.example\",nonce=\"" + nonce + "\",cnonce=\"Y24=\","
				+ "nc=00000001,qop=auth,digest-uri=\"xmpp/realm.example\",response=" + response).getBytes());
		assertTrue(server.isComplete());
	}
}
