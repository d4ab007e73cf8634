/*
 * Checks DigestMD5Util's digests against the RFC 2831 example and against the JDK client with an
 * authzid. It also covers the combinations that buildChallenge refuses and the formatNC and
 * stripQuotes helpers.
 */
package garnono.sasl.digestmd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.security.sasl.Sasl;

import org.junit.Test;

public class DigestMD5UtilTest {

	/**
	 * The example of RFC 2831 section 4.
	 */
	@Test
	public void responseAndRspAuthMatchTheRfcExample() throws Exception {
		// The arguments run user, realm, password, nonce, cnonce, authzid, nc, qop, digest-uri and
		// charset; computeResponse takes one more flag, and computeRspAuth returns a whole rspauth
		// directive.
		Integer nc = new Integer(1);
		assertEquals("d388dad90d4bbd760a152321f2143af7", new String(DigestMD5Util.computeResponse("chris",
				"elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", null, nc, "auth",
				"imap/elwood.innosoft.com", null, true)));
		assertEquals("rspauth=\"ea40f60335c427b5527b84dbabcdfffd\"", new String(DigestMD5Util.computeRspAuth("chris",
				"elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", null, nc, "auth",
				"imap/elwood.innosoft.com", null)));
	}

	@Test
	public void responseWithAuthzidMatchesTheJdkClient() throws Exception {
		ArrayList auth = new ArrayList();
		auth.add("auth");
		// The JDK client, given authzid admin, answers a challenge that offers nonce n and only
		// auth.
		String response = new String(Sasl.createSaslClient(new String[] {"DIGEST-MD5"}, "admin", "xmpp", "realm.example", null,
				DigestMD5ExchangeTest.HANDLER).evaluateChallenge(
				DigestMD5Util.buildChallenge(null, "n", auth, null, null, "utf-8", "md5-sess", null, null, null)));
		// Takes the JDK client's random cnonce out of its response so that the expected digest can
		// use it.
		String cnonce = response.replaceAll(".*cnonce=\"([^\"]*)\".*", "$1");
		assertTrue(response.contains("response=" + new String(DigestMD5Util.computeResponse("testuser", "realm.example",
				DigestMD5ExchangeTest.PASSWORD, "n", cnonce, "admin", new Integer(1), "auth", "xmpp/realm.example", "utf-8", true)) + ","));
	}

	@Test
	public void buildChallengeRules() {
		final ArrayList auth = new ArrayList();
		auth.add("auth");
		final ArrayList authConf = new ArrayList();
		authConf.add("auth-conf");
		// Refused: an empty qop list, auth-conf without a cipher, a cipher when auth-conf is not
		// offered, and key and value arrays of different lengths.
		assertThrows(IllegalArgumentException.class,
				() -> DigestMD5Util.buildChallenge(null, "n", new ArrayList(), null, null, null, "md5-sess", null, null, null));
		assertThrows(IllegalArgumentException.class,
				() -> DigestMD5Util.buildChallenge(null, "n", authConf, null, null, null, "md5-sess", null, null, null));
		assertThrows(IllegalArgumentException.class,
				() -> DigestMD5Util.buildChallenge(null, "n", auth, null, null, null, "md5-sess", "rc4", null, null));
		assertThrows(IllegalArgumentException.class, () -> DigestMD5Util.buildChallenge(null, "n", auth, null, null, null,
				"md5-sess", null, new String[] {"a", "b"}, new String[] {"1"}));
		// The pair with a null value is skipped, and the comma left before it is trimmed.
		assertEquals("nonce=\"n\",qop=\"auth-conf\",algorithm=\"md5-sess\",cipher=\"rc4\",a=\"1\"",
				new String(DigestMD5Util.buildChallenge(null, "n", authConf, null, null, null, "md5-sess", "rc4",
						new String[] {"a", "b"}, new String[] {"1", null})));
	}

	@Test
	public void formatNCAndStripQuotes() throws Exception {
		// formatNC gives eight lower-case hex digits, so 255 becomes 000000ff.
		assertEquals("000000ff", DigestMD5Util.formatNC(255));
		assertEquals("abc", DigestMD5Util.stripQuotes("\"abc\""));
		// A lone quote strips to the empty string rather than failing.
		assertEquals("", DigestMD5Util.stripQuotes("\""));
	}
}
