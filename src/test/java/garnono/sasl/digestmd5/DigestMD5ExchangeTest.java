package garnono.sasl.digestmd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.security.sasl.Sasl;

import org.junit.Test;

/**
 * Whole exchanges between DigestMD5Client and DigestMD5Server, set up as Test.main sets them up.
 */
public class DigestMD5ExchangeTest {

	static Hashtable serverProps() {
		Hashtable table = new Hashtable();
		ArrayList qops = new ArrayList();
		qops.add("auth");
		table.put(DigestMD5Params.QOPS, qops);
		ArrayList realms = new ArrayList();
		realms.add("realm.example");
		table.put(DigestMD5Params.REALMS, realms);
		table.put(DigestMD5Params.ALGORITHM, "md5-sess");
		table.put(DigestMD5Params.CHARSET, "UTF-8");
		HashMap users = new HashMap();
		users.put("testuser", "testpassword");
		HashMap storage = new HashMap();
		storage.put("realm.example", users);
		table.put(DigestMD5Params.PASSWORD_STORAGE, storage);
		return table;
	}

	static Hashtable clientProps() {
		Hashtable table = new Hashtable();
		table.put("garnono.sasl.username", "testuser");
		table.put("garnono.sasl.password", "testpassword");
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

		byte[] response = client.evaluateChallenge(server.evaluateResponse(null));
		byte[] rspauth = server.evaluateResponse(response);
		assertTrue(server.isComplete());
		assertNull(client.evaluateChallenge(rspauth));
		assertTrue(client.isComplete());

		assertEquals("auth", server.getNegotiatedProperty(Sasl.QOP));
		assertEquals("auth", client.getNegotiatedProperty(Sasl.QOP));
		assertEquals("testuser", server.getAuthorizationID());
	}
}
