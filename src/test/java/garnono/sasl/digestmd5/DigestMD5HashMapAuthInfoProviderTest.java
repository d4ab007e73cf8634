/*
 * Tests the HashMap-backed credentials provider. activate needs a password store. contains finds a
 * user in any realm, but lookup finds the user only under the realm it is given. After passivate,
 * queries are refused, and changes through update and getConfiguration are refused too.
 */
package garnono.sasl.digestmd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import garnono.sasl.AuthException;
import garnono.sasl.NoSuchUserException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

public class DigestMD5HashMapAuthInfoProviderTest {

	private final DigestMD5HashMapAuthInfoProvider provider = new DigestMD5HashMapAuthInfoProvider();

	@Test
	public void activateNeedsPasswordStorage() {
		// An empty context has no PASSWORD_STORAGE entry.
		assertThrows(AuthException.class, () -> provider.activate(new HashMap()));
	}

	@Test
	public void containsSearchesEveryRealmWhileLookupNeedsTheGivenOne() throws Exception {
		Hashtable props = DigestMD5ExchangeTest.serverProps();
		HashMap others = new HashMap();
		others.put("otheruser", "otherpassword");
		((HashMap) props.get(DigestMD5Params.PASSWORD_STORAGE)).put("other.example", others);
		provider.activate(props);
		assertTrue(provider.contains("otheruser"));
		assertFalse(provider.contains("nobody"));

		final Map userID = new HashMap();
		userID.put("garnono.sasl.username", "otheruser");
		userID.put(DigestMD5Params.REALM, "realm.example");
		// otheruser exists only under other.example, so looking it up in realm.example fails even
		// though contains found it.
		assertThrows(NoSuchUserException.class, () -> provider.lookup(userID));
		userID.put(DigestMD5Params.REALM, "other.example");
		assertEquals("otherpassword", provider.lookup(userID).get("garnono.sasl.password"));
	}

	@Test
	public void refusesAfterPassivateAndForChanges() throws Exception {
		provider.activate(DigestMD5ExchangeTest.serverProps());
		provider.passivate();
		assertThrows(AuthException.class, () -> provider.contains("testuser"));
		// update and getConfiguration throw AuthException as well.
		assertThrows(AuthException.class, () -> provider.update(new HashMap()));
		assertThrows(AuthException.class, () -> provider.getConfiguration(""));
	}
}
