/*
 * Checks how DigestMD5Client rejects malformed or unacceptable first challenges, that quoted
 * directive values survive parsing whole, and that a wrong rspauth in the second challenge is
 * refused. Every case starts a fresh client from DigestMD5ExchangeTest.clientProps, whose qops
 * list holds only auth.
 */
package garnono.sasl.digestmd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.security.sasl.SaslException;

import org.junit.Test;

public class DigestMD5ClientTest {

	@Test
	public void challengesWithBadDirectivesAreRefused() {
		// Each row pairs a challenge with the message of the cause that the client throws. The
		// rows cover a missing nonce, a missing algorithm, an empty realm, a repeated nonce, a
		// repeated algorithm, and an offer of only auth-int, which shares nothing with the
		// client's auth.
		String[][] cases = {
			{"qop=\"auth\",algorithm=\"md5-sess\"", "Required attributes is missing in challenge: nonce"},
			{"nonce=\"n\",qop=\"auth\"", "Required attributes is missing in challenge: algorithm"},
			{"nonce=\"n\",realm=\"\",algorithm=\"md5-sess\"", "Recieved empty value in response"},
			{"nonce=\"n\",nonce=\"m\",algorithm=\"md5-sess\"", "Duplicate nonce in challenge"},
			{"nonce=\"n\",algorithm=\"md5-sess\",algorithm=\"md5-sess\"", "Duplicate response in response"},
			{"nonce=\"n\",qop=\"auth-int\",algorithm=\"md5-sess\"", "Client didnt recognize any qop options"},
		};
		// The client wraps its own refusal in a SaslException named after evaluateChallenge.
		for (int i = 0; i < cases.length; i++) {
			// A fresh client per row makes each challenge the first one that client sees.
			final DigestMD5Client client = new DigestMD5Client(null, DigestMD5ExchangeTest.clientProps(), null);
			final byte[] challenge = cases[i][0].getBytes();
			assertEquals(cases[i][1], assertThrows(SaslException.class, () -> client.evaluateChallenge(challenge)).getCause().getMessage());
		}

		// Without a qops list the client accepts no qop, not even the default auth.
		Hashtable props = DigestMD5ExchangeTest.clientProps();
		props.remove(DigestMD5Params.QOPS);
		final DigestMD5Client client = new DigestMD5Client(null, props, null);
		assertEquals("Client didnt recognize any qop options", assertThrows(SaslException.class,
				() -> client.evaluateChallenge("nonce=\"n\",algorithm=\"md5-sess\"".getBytes())).getCause().getMessage());
	}

	@Test
	public void quotedValuesKeepTheirEqualsSignsAndCommas() throws Exception {
		DigestMD5Client client = new DigestMD5Client(null, DigestMD5ExchangeTest.clientProps(), null);
		// The nonce ends in = and the qop value holds a comma inside its quotes, so splitting on =
		// or , would cut them; the client must pick auth out of auth-int,auth.
		String response = new String(client.evaluateChallenge("nonce=\"bm9uY2U=\",qop=\"auth-int,auth\",algorithm=md5-sess".getBytes()));
		assertTrue(response.contains("nonce=\"bm9uY2U=\","));
		assertTrue(response.contains("qop=\"auth\","));
	}

	@Test
	public void wrongRspAuthIsRefused() throws Exception {
		final DigestMD5Client client = new DigestMD5Client(null, DigestMD5ExchangeTest.clientProps(), null);
		// A real first challenge from a server moves the client to its second step, so the next
		// challenge is checked as an rspauth.
		client.evaluateChallenge(new DigestMD5Server(DigestMD5ExchangeTest.serverProps(), null).evaluateResponse(null));
		assertThrows(SaslException.class, () -> client.evaluateChallenge("rspauth=\"00000000000000000000000000000000\"".getBytes()));
	}
}
