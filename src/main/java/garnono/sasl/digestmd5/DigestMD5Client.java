/*
 * Runs the client side of a two-step DIGEST-MD5 exchange through evaluateChallenge, driven by the
 * inherited state counter. On the first challenge it gets the username, password and realm from
 * the properties map or the callback handler. It also reads host, service type, service name and
 * the preferred qops from the properties, then parses and checks the server's fields, picks a qop
 * and builds the response. It keeps the credentials, both nonces and the digest-uri it sent, so
 * the second call can recompute the expected rspauth and compare it with the server's value. Only
 * after that second call does isComplete report true, so the calls must come in that order.
 */
package garnono.sasl.digestmd5;

import com.antepo.utils.UniqueId;

import garnono.sasl.ClientMechanism;
import garnono.sasl.SaslParams;
import garnono.sasl.SaslUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * ClientMechanism implementation of DIGEST-MD5 mechanism See RFC-2831
 */
public class DigestMD5Client extends ClientMechanism implements SaslClient, DigestMD5Params, SaslParams {
	
	/**
	 * Names the challenge fields that must appear; foundAttributes is indexed in parallel with
	 * this array, so the position of each name decides which slot marks it and which name an error
	 * reports.
	 */
	private final String[] REQUIRED_CHALLENGE_ATTRIBUTES = {
			"nonce", "algorithm"
	};
	/**
	 * The negotiated quality of protection.
	 */
	private String qop = null;
	private String servtype = null;
	private String host = null;
	private String servname = null;
	/**
	 * Index in qops of the chosen qop, where a lower index is preferred; Integer.MAX_VALUE means
	 * nothing has matched yet, so the first match always wins.
	 */
	private int qopPriority = Integer.MAX_VALUE;
	/**
	 * Client qop names in preference order, read from the QOPS property; may be null.
	 */
	private ArrayList qops = null;
	private String realm = null;
	private String charset = null;
	private String cipher = null;
	private byte[] integrityKey = null;
	private Cipher cipherClass;
	/**
	 * The credentials, nonces and digest-uri saved at the end of the first step; the second step
	 * needs all of them to recompute rspauth.
	 */
	private String authUsername = null;
	private String authPassword = null;
	private String serverNonce = null;
	private String clientNonce = null;
	private String digestUri = null;

	/**
	 * Create a new Client instance.
	 *
	 * @param authorizationID
	 *            the authorization id
	 * @param props
	 *            a map containing the required configuration parameters
	 * @param cbh
	 *            used to obtain realm, password or username if not specified in
	 *            props map
	 */
	public DigestMD5Client(String authorizationID, Hashtable props, CallbackHandler cbh) {
		super("DIGEST-MD5", authorizationID, "", "", props, cbh);
	}

	/**
	 * DIGEST-MD5 starts with a server challenge, so the client sends nothing first.
	 */
	public boolean hasInitialResponse() {
		return false;
	}

	public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
		try {
			getLogger().debug(getLoggingPrefix() + "Evaluating challenge " + new String(challenge, "UTF-8"));
		} catch (Exception ex) {
			throw new SaslException("Failed to write to log");
		}
		// Stays null unless a step below sets it, so a call in any state other than 0 or 1 returns
		// null.
		byte[] ret = null;

		if (state == 0) {
			// Challenge should not be null
			if (challenge == null) {
				throw new SaslException("null challenge");
			}

			try {
				final String username;
				final char[] password;
				// If either credential is in the properties, each missing one is asked for on its
				// own; otherwise both are requested in one callback round.
				if (properties.containsKey("garnono.sasl.username") || properties.containsKey("garnono.sasl.password")) {
					// Obtain the username
					if (properties.containsKey("garnono.sasl.username")) {
						username = (String) properties.get("garnono.sasl.username");
					} else {
						if (handler == null) {
							throw new SaslException("Unable to retrieve username: Handler is null");
						}
						Callback[] callbacks = new Callback[1];
						// The login name of the JVM user is offered as the default answer when
						// that system property is set.
						String defaultName = System.getProperty("user.name");
						NameCallback nameCB;
						if (defaultName == null) {
							nameCB = new NameCallback("username: ");
						} else {
							nameCB = new NameCallback("username: ", defaultName);
						}
						callbacks[0] = nameCB;
						handler.invokeCallback(callbacks);
						username = nameCB.getName();
					}

					// Obtain the password
					if (properties.containsKey("garnono.sasl.password")) {
						password = ((String) properties.get("garnono.sasl.password")).toCharArray();
					} else {
						if (handler == null) {
							throw new SaslException("Unable to retrieve password: Handler is null");
						}
						Callback[] callbacks = new Callback[1];
						PasswordCallback pwdCB = new PasswordCallback("password: ", false);
						callbacks[0] = pwdCB;
						handler.invokeCallback(callbacks);
						password = pwdCB.getPassword();
					}
				} else {
					if (handler == null) {
						throw new SaslException("Unable to retrieve username and password: Handler is null");
					}
					Callback[] callbacks = new Callback[2];
					String defaultName = System.getProperty("user.name");
					NameCallback nameCB;
					if (defaultName == null) {
						nameCB = new NameCallback("username: ");
					} else {
						nameCB = new NameCallback("username: ", defaultName);
					}
					PasswordCallback pwdCB = new PasswordCallback("password: ", false);

					callbacks[0] = nameCB;
					callbacks[1] = pwdCB;
					handler.invokeCallback(callbacks);

					username = nameCB.getName();
					password = pwdCB.getPassword();
				}

				// A callback can leave the name or the password unset, so both are checked before
				// use.
				if (password == null) {
					throw new SaslException("null password supplied");
				}
				if (username == null) {
					throw new SaslException("null username supplied");
				}

				// The realm comes from the properties when present, otherwise from a prompt
				// through the handler.
				if (properties.containsKey(DigestMD5Params.REALM)) {
					realm = (String) properties.get(DigestMD5Params.REALM);
				} else {
					if (handler == null) {
						throw new SaslException("Unable to retrieve realm: Handler is null");
					}
					Callback[] callbacks = new Callback[1];
					NameCallback realmCB = new NameCallback("realm: ");
					callbacks[0] = realmCB;
					handler.invokeCallback(callbacks);
					realm = realmCB.getName();
				}
				if (realm == null) {
					throw new SaslException("null realm supplied");
				}

				// host and servtype are mandatory; servname may be null and is passed on as it is.
				host = (String) properties.get(DigestMD5Params.HOST);
				if (host == null) {
					throw new SaslException("null host supplied");
				}

				servtype = (String) properties.get(DigestMD5Params.SERV_TYPE);
				if (servtype == null) {
					throw new SaslException("null servtype supplied");
				}

				servname = (String) properties.get(DigestMD5Params.SERV_NAME);

				// A QOPS value that is not an ArrayList fails the cast and stops the step with a
				// SaslException.
				try {
					qops = (ArrayList) properties.get(DigestMD5Params.QOPS);
				} catch (ClassCastException e) {
					throw new SaslException("Error occured while trying to read client properties");
				}

				String challengeString = new String(challenge);
				ArrayList recievedRealms = new ArrayList();
				String nonceRecieved = null;
				ArrayList algorithmRecieved = new ArrayList();
				// Each field is expected as key=value. A field without '=' makes nextToken throw
				// NoSuchElementException, which the catch below turns into a SaslException.
				String[] fields = challengeString.split(DigestMD5Util.FIELD_SEPARATOR);
				boolean[] foundAttributes = new boolean[REQUIRED_CHALLENGE_ATTRIBUTES.length];
				TreeSet treeSet = new TreeSet(); // Used to check if there are
													// any duplicate fields
				for (int f = 0; f < fields.length; f++) {
					StringTokenizer subTokens = new StringTokenizer(fields[f], "=");
					String key = subTokens.nextToken();
					// The value is the rest of the field after the first "=", so it may hold "=".
					String value = DigestMD5Util.stripQuotes(subTokens.nextToken("").substring(1));

					// An empty value, such as from a field written charset=, rejects the whole
					// challenge. Keys not handled below are ignored.
					if (value != null && !value.equals("")) {
						if (key.equals("realm")) {
							recievedRealms.add(value);
						} else if (key.equals("nonce")) {
							// nonce, algorithm and charset may each appear once, and a repeat
							// throws. Realm values may repeat and are added to a list.
							if (!treeSet.contains("nonce")) {
								nonceRecieved = value;
								treeSet.add("nonce");
								recordRequiredAttribute(foundAttributes, key);
							} else {
								throw new SaslException("Duplicate nonce in challenge");
							}
						} else if (key.equals("qop")) {
							// pick the offered qop listed first in the client's qops
							if (qops != null) {
								for (int i = 0; i < qops.size(); i++) {
									// The offered list is split on commas with optional spaces.
									// Example: client qops [auth-int, auth] and offer "auth,
									// auth-int": at i=0 auth-int matches, so qop becomes auth-int
									// with priority 0, and auth at i=1 is not taken.
									if (Arrays.asList(value.split("\\s*,\\s*")).contains(qops.get(i))) {
										if (i < qopPriority) {
											qop = (String) qops.get(i);
											qopPriority = i;
										}
									}
								}
							}

							// qop has no duplicate check, so several qop fields all feed the same
							// selection.
							treeSet.add("qop");
							continue;
						} else if (key.equals("algorithm")) {
							if (!treeSet.contains("algorithm")) {
								treeSet.add("algorithm");
								recordRequiredAttribute(foundAttributes, key);
							} else {
								throw new SaslException("Duplicate response in response");
							}
						} else if (key.equals("charset")) {
							if (!treeSet.contains("charset")) {
								treeSet.add("charset");
								charset = value;
							} else {
								throw new SaslException("Duplicate response in response");
							}
						}
					} else {
						throw new SaslException("Recieved empty value in response");
					}
				}

				// Any required name not marked during parsing fails the step and is named in the
				// message.
				for (int i = 0; i < foundAttributes.length; i++) {
					if (!foundAttributes[i]) {
						throw new SaslException("Required attributes is missing in challenge: " + REQUIRED_CHALLENGE_ATTRIBUTES[i]);
					}
				}

				// Operator precedence of && precedes ||
				if ((treeSet.contains("qop") && qop == null) || (qop == null && (qops == null || !qops.contains("auth")))) {
					// Fails when the server offered qops and none matched, or when it offered none
					// and the client list is null or lacks auth. When it offered none and the list
					// has auth, auth is used.
					throw new SaslException("Client didnt recognize any qop options");
				} else if (qop == null) {
					qop = "auth";
				}

				// A fresh client nonce for this exchange; the same value is passed to the
				// response, to the integrity key and to the stored clientNonce.
				String cnonce = UniqueId.getIdentifier();

				// Build response
				ret = DigestMD5Util.buildResponse(username, new String(password), realm, null, charset, nonceRecieved, cnonce, new Integer(1),
						qop, servtype, host, servname, null, null, null, null);

				// Derived from the same username, realm, password and nonces as the response.
				integrityKey = DigestMD5Util.getIntegrityKey(username, realm, new String(password), nonceRecieved, cnonce, null, charset);

				authUsername = username;
				authPassword = new String(password);
				serverNonce = nonceRecieved;
				clientNonce = cnonce;
				// The digest-uri is read back out of the built response, so the rspauth check uses
				// the value that was actually sent.
				digestUri = extractAttribute(ret, "digest-uri");
				// state moves to 1 only after every check has passed and the fields above are set.
				state++; // Increment the state
			} catch (NoSuchElementException e) {
				throw new SaslException("evaluateChallenge()", e);
			} catch (ClassCastException e) {
				throw new SaslException("evaluateChallenge()", e);
			} catch (UnsupportedCallbackException e) {
				throw new SaslException("evaluateChallenge()", e);
			} catch (IOException e) {
				// SaslException extends IOException, so the SaslExceptions thrown inside the try
				// also land here and reach the caller wrapped under the message
				// evaluateChallenge().
				throw new SaslException("evaluateChallenge()", e);
			}

		} else if (state == 1) {
			// Challenge cannot be null
			if (challenge == null) {
				throw new SaslException("null challenge");
			}

			String challengeString = new String(challenge);

			// Only the text before the first '=' is checked as the key; rspAuthValue takes the
			// value separately.
			StringTokenizer subTokens = new StringTokenizer(challengeString, "=");
			try {
				String key = subTokens.nextToken();
				if (key.equals("rspauth")) {
					// Recomputes rspauth from the saved first-step values with nc 1, the same nc
					// passed when building the response.
					byte[] expected = DigestMD5Util.computeRspAuth(authUsername, realm, authPassword, serverNonce, clientNonce, null,
							new Integer(1), qop, digestUri, charset);
					// Both the expected and the received strings go through rspAuthValue, so only
					// the text after the first '=' is compared. A null computation, or either side
					// lacking '=', counts as a mismatch.
					String expectedValue = (expected == null) ? null : rspAuthValue(new String(expected));
					String receivedValue = rspAuthValue(challengeString);
					if (expectedValue == null || receivedValue == null
							|| !SaslUtil.areEqual(expectedValue.getBytes(), receivedValue.getBytes())) {
						throw new SaslException("Server rspauth mismatch, authentication failed");
					}
					// Server is authenticated
				} else {
					throw new SaslException("Server did not respond with rsvpauth, authentication failed");
				}

			} catch (NoSuchElementException e) {
				throw new SaslException("evaluateChallenge()", e);
			} catch (ClassCastException e) {
				throw new SaslException("evaluateChallenge()", e);
			}

			// Reaching 2 makes isComplete true; the return is null because nothing more is sent.
			state++;
			ret = null;
		}

		return ret;
	}

	/**
	 * Finds a name=value pair in a comma-separated message and returns its second token through
	 * stripQuotes. Each pair is split on '=', so the value ends at the next '=' or ','. A null
	 * message or no match gives null.
	 */
	private static String extractAttribute(byte[] message, String name) {
		if (message == null) {
			return null;
		}
		StringTokenizer mainTokens = new StringTokenizer(new String(message), ",");
		while (mainTokens.hasMoreTokens()) {
			StringTokenizer subTokens = new StringTokenizer(mainTokens.nextToken(), "=");
			if (subTokens.countTokens() >= 2 && subTokens.nextToken().equals(name)) {
				return DigestMD5Util.stripQuotes(subTokens.nextToken());
			}
		}
		return null;
	}

	/**
	 * Returns the text after the first '=' through stripQuotes, or null when there is no '='. For
	 * rspauth=abc, stripQuotes receives abc.
	 */
	private static String rspAuthValue(String message) {
		int eq = message.indexOf('=');
		if (eq < 0) {
			return null;
		}
		return DigestMD5Util.stripQuotes(message.substring(eq + 1));
	}

	/**
	 * Marks the slot whose name matches; names outside REQUIRED_CHALLENGE_ATTRIBUTES leave the
	 * array unchanged.
	 */
	private void recordRequiredAttribute(boolean[] markerArray, String value) {
		for (int i = 0; i < REQUIRED_CHALLENGE_ATTRIBUTES.length; i++) {
			if (REQUIRED_CHALLENGE_ATTRIBUTES[i].equals(value)) {
				markerArray[i] = true;
				break;
			}
		}
	}
	

	/**
	 * True only after both challenges have been evaluated without error.
	 */
	public boolean isComplete() {
		return state == 2;
	}

	/**
	 * Null until the first step picks a qop.
	 */
	protected String getNegotiatedQOP() {
		return qop;
	}
}
