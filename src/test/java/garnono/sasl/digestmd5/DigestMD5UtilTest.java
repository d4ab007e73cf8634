package garnono.sasl.digestmd5;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestMD5UtilTest {

	/**
	 * The example of RFC 2831 section 4.
	 */
	@Test
	public void responseAndRspAuthMatchTheRfcExample() throws Exception {
		Integer nc = new Integer(1);
		assertEquals("d388dad90d4bbd760a152321f2143af7", new String(DigestMD5Util.computeResponse("chris",
				"elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", null, nc, "auth",
				"imap/elwood.innosoft.com", null, true)));
		assertEquals("rspauth=\"ea40f60335c427b5527b84dbabcdfffd\"", new String(DigestMD5Util.computeRspAuth("chris",
				"elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", null, nc, "auth",
				"imap/elwood.innosoft.com", null)));
	}
}
