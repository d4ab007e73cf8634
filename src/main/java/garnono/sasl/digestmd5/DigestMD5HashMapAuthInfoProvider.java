package garnono.sasl.digestmd5;

import garnono.sasl.AuthException;
import garnono.sasl.BaseAuthInfoServices;
import garnono.sasl.NoSuchUserException;
import garnono.sasl.SaslParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class provides HashMap based authentication method of DIGEST-MD5 SASL mechanism
 * 
 */
public class DigestMD5HashMapAuthInfoProvider extends BaseAuthInfoServices implements SaslParams, DigestMD5Params {
	/**
	 * Maps each realm to a HashMap from username to a String password. It is null before activate
	 * and after passivate.
	 */
	private HashMap map = null;

	/**
	 * Initialization
	 * 
	 * @param context
	 *            configuration parameters which store credentials (HashMap)
	 * @exception AuthException
	 *                thrown in case of internal error
	 */
	public void activate(Map context) throws AuthException {
		getLogger().debug(getLoggingPrefix() + "Activating HashMapAuthInfoProvider...");
		Object obj = context.get(DigestMD5Params.PASSWORD_STORAGE);
		// PASSWORD_STORAGE must be present and must be a HashMap. Otherwise activation fails with
		// AuthException.
		if (obj == null)
			throw new AuthException("activate(): unable to retrieve PASSWORD_STORAGE. Password storage is null");

		try {
			map = (HashMap) obj;
		} catch (ClassCastException ex) {
			throw new AuthException("activate(): unable to retrieve PASSWORD_STORAGE. HashMap expected");
		}
	}

	/**
	 * Clean up operations
	 * 
	 * @exception AuthException
	 *                thrown in case of internal error
	 */
	public void passivate() throws AuthException {
		// After this call, contains throws AuthException. lookup also fails, with its error
		// wrapped in AuthException.
		map = null;
	}

	/**
	 * Check is username belongs to HashMap
	 * 
	 * @param userName
	 *            name of the user
	 * @return return "true" if and only if username belongs to HashMap
	 * @exception AuthException
	 *                thrown in case of internal error
	 */
	public boolean contains(String userName) throws AuthException {
		getLogger().debug(getLoggingPrefix() + "Check if HashMapAuthInfoProvider has username [" + userName + "]...");
		if (map == null)
			throw new AuthException("contains()", new IllegalStateException());
		// Searches every realm, so a user listed under any realm counts. A non-String password
		// value does not count.
		Set set = map.keySet();
		Iterator it = set.iterator();
		while(it.hasNext()) {
			HashMap usersMap = (HashMap)map.get(it.next());
			if (usersMap.get(userName) != null && (usersMap.get(userName) instanceof String))
				return true;
		}
		return false;
	}

	/**
	 * Returns user specific information
	 * 
	 * @param userID
	 * @return map, where key is username and password. If user name does not
	 *         belongs to HashMap throws NoSuchUserException.
	 * @throws AuthException
	 */
	public Map lookup(Map userID) throws AuthException {
		Map result = new HashMap();

		try {
			String userName = (String) userID.get("garnono.sasl.username");
			String realm = (String)userID.get(DigestMD5Params.REALM);
			// The username and the realm are both required. Either being absent reads as an
			// unknown user.
			if (userName == null)
				throw new NoSuchUserException("");
			
			if (realm == null)
				throw new NoSuchUserException("Realm is null");

			Object usersMap = map.get(realm);
			if ( usersMap == null || !(usersMap instanceof HashMap) ) 
				throw new NoSuchUserException("Can not locate user " + userName + " in hash map");
				
			Object password = ((HashMap)usersMap).get(userName);
			
			// The user must be in the requested realm's map and must have a String password.
			if (password == null || !(password instanceof String))
				throw new NoSuchUserException("Can not locate user " + userName + " in hash map");

			result.put("garnono.sasl.username", userName);
			result.put("garnono.sasl.password", password);

			return result;
		} catch (Exception x) {
			// AuthException instances pass through unchanged; anything else is wrapped in one.
			if (x instanceof AuthException)
				throw (AuthException) x;
			else
				throw new AuthException("lookup()", x);
		}
	}

	/**
	 * Change user's specific information (not supported)
	 * 
	 * @param userCredentials
	 *            details for updating
	 * @throws AuthException
	 */
	public void update(Map userCredentials) throws AuthException {
		// Always throws; this provider is read-only.
		throw new AuthException("", new RuntimeException("Unsupported method"));
	}

	/**
	 * Returns all users information (not supported, always throws
	 * AuthException)
	 */
	public Map getConfiguration(String mode) throws AuthException {
		throw new AuthException("", new RuntimeException("Unsupported method"));
	}

}
