/*
 * Runs one DIGEST-MD5 exchange between a server and a client built from property tables, printing
 * each message: the server's opening challenge, the client's response, the server's reply, and the
 * client's final answer along with whether each side reports completion.
 */
package garnono.sasl.digestmd5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class Test {

	public static void main(String[] args)  {
		try {
			DigestMD5Client client = null;
			DigestMD5Server serv = null;

			System.out.println ("Testing digest MD5");

			Hashtable table = new Hashtable();

		ArrayList qopList = new ArrayList();
		ArrayList realmList = new ArrayList();
		qopList.add("auth");
		table.put("garnono.sasl.digestMD5.qops", qopList);
		realmList.add("realm.example");
		table.put("garnono.sasl.digestMD5.realms", realmList);
		table.put("garnono.sasl.digestMD5.stale", "md5-sess");
		table.put("garnono.sasl.digestMD5.charset", "UTF-8");
		// Password storage nests maps: realm name to a map of user name to password, and this
		// realm matches both the server's realm list and the client's realm.
		HashMap userMap = new HashMap();
		userMap.put("testuser", "testpassword");
		HashMap realmMap = new HashMap();
		realmMap.put("realm.example", userMap);
		table.put("garnono.sasl.digestmd5.password.storage", realmMap);


			serv = new DigestMD5Server(table, null);

			Hashtable cTable = new Hashtable();
			cTable.put("garnono.sasl.username", "testuser");
			cTable.put("garnono.sasl.password", "testpassword");
			cTable.put("garnono.sasl.digestMD5.realm", "realm.example");
			cTable.put("garnono.sasl.digestMD5.host", "realm.example");
			cTable.put("garnono.sasl.digestMD5.servtype", "xmpp");
			ArrayList authList = new ArrayList ();
			authList.add("auth");
			cTable.put("garnono.sasl.digestMD5.qops", authList);

			client = new DigestMD5Client(null, cTable, null);
			try {
				// The exchange starts by giving the server a null response; from then on, each
				// side's output becomes the other side's input.
				String challenge = new String(serv.evaluateResponse(null));
				System.out.println ("CHALLENGE: " + challenge);
				String response = new String(client.evaluateChallenge(challenge.getBytes()));
				System.out.println ("RESPONSE: " + response);
				String eval_Challenge = new String(serv.evaluateResponse(response.getBytes()));
				System.out.println ("COMPLETED: " + serv.isComplete());
				System.out.println ("SERVER RESPONSE " + eval_Challenge);

				byte[] lastResponse = client.evaluateChallenge(eval_Challenge.getBytes());

				// The client's last evaluation can return null, so null is printed as is and not
				// passed to new String.
				if (lastResponse != null) {
					response = new String(lastResponse);
				} else {
					response = null;
				}

				System.out.println ("CLIENT RESPONSE: " + response);
				System.out.println ("CLIENT COMPLETED: " + client.isComplete());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
