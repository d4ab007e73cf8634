package garnono.sasl.digestmd5;

import garnono.sasl.util.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.security.sasl.SaslException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * DigestMD5Util provides utility routines to test if the input
 * can be encoded using a specified character encoding, and compute
 * challenge, response and subsequent authentication checks.
 */
public class DigestMD5Util {

	/**
	 * Java requires every platform to support both charset names, so the
	 * UnsupportedEncodingException branches that use these constants are not expected to fire.
	 */
	public static final String ISO_8859_1 = "ISO-8859-1";
	public static final String UTF_8 = "UTF-8";

	/**
	 * Splits a challenge or response into its fields: at commas outside quoted values, so
	 * qop="auth,auth-int" stays one field.
	 */
	static final String FIELD_SEPARATOR = ",+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

	public static final int CLIENT = 1;
	public static final int SERVER = 2;

	/**
	 * Constructs the byte[] buffer that will be returned as a challenge
	 * value from the server to the client.
	 *
	 * @param realms List of realms. Can be null; entries should be ISO-8859-1 encodable.
	 * @param nonce Nonce created on the server. Should be ISO-8859-1 encodable.
	 * @param qops Quality of protection options desired on the server. Cannot be null or empty and should be ISO-8859-1 encodable.
	 * @param stale Indicates to the client if its previous response is stale or not.
	 * @param maxbuf Maximum buffer size that the server is willing to receive. Can be null.
	 * @param charset Charset used on the server. Can be null
	 * @param algorithm Algorithm to be used with this challenge.
	 * @param cipher Optional cipher to be used. Can be null.
	 * @param additionalParams  Additional parameters that you may want to pass to the client.
	 * @param additionalValues  Additcional values corresponding to the parameter names.
	 *
	 * @throws IllegalArgumentException if one of the arguments is not encodable in ISO-8859-1/cannot be null.
	 * @return a byte[] buffer suitable for sending back to the client.
	 */

	 static byte[] buildChallenge(ArrayList realms, String nonce,
		 ArrayList qops, Boolean stale, Integer maxbuf, String charset, String algorithm,
		 String cipher, String[] additionalParams, String[] additionalValues) {

		// Every input is checked before any output is built, so a failure here throws
		// IllegalArgumentException with nothing appended yet. Null values pass the check; required
		// ones are tested further down.
		try {
			if (realms != null) {
				for (int i = 0; i < realms.size(); i++)  {
					DigestMD5Util.isISO_8859_1Complaint((String) realms.get(i));
				}
			}
			DigestMD5Util.isISO_8859_1Complaint(nonce);

			if (qops != null) {
				for (int i =0; i < qops.size(); i++) {
					DigestMD5Util.isISO_8859_1Complaint((String)qops.get(i));
				}
			}

			DigestMD5Util.isISO_8859_1Complaint(charset);
			DigestMD5Util.isISO_8859_1Complaint(algorithm);
			DigestMD5Util.isISO_8859_1Complaint(cipher);
			if (additionalParams != null) {
				for (int i = 0; i < additionalParams.length; i++) {
					DigestMD5Util.isISO_8859_1Complaint(additionalParams[i]);
				}
			}
			if (additionalValues != null) {
				for (int i = 0; i < additionalValues.length; i++) {
					DigestMD5Util.isISO_8859_1Complaint(additionalValues[i]);
				}
			}
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("All challenge parameters must be encoded with ISO-8859-1");
		}


		// Each directive goes through QS and so ends in a comma. Example: realm "r", nonce "n",
		// qop "auth", algorithm "a" gives realm="r",nonce="n",qop="auth",algorithm="a", and the
		// last comma is trimmed below.
		String ret = "";

		if (realms != null) {
			for (int i = 0; i < realms.size(); i++) {
				// Each list entry gets its own realm directive, so two realms give two realm=
				// directives.
				ret = ret + "realm=" + DigestMD5Util.QS((String)realms.get(i));
			}
		}

		ret = ret + "nonce=" + DigestMD5Util.QS(nonce);

		/**
		* qop is a required parameter
		*/

		if (qops == null || qops.size() == 0) {
			// Realms and nonce are already appended at this point, but the partial string is
			// dropped when this throws. An empty list is rejected the same way as null.
			throw new IllegalArgumentException("QOP is a required attribute. Cannot be null");
		} else {
			// One qop directive lists all the options, as RFC 2831 allows it only once.
			ret = ret + "qop=" + DigestMD5Util.QS(String.join(",", qops));
		}

		if (stale != null) {
			// Written as the quoted word "true" or "false".
			ret = ret + "stale=" + DigestMD5Util.QS(String.valueOf(stale.booleanValue()));
		}

		if (maxbuf != null) {
			ret = ret + "maxbuf=" + DigestMD5Util.QS(String.valueOf(maxbuf.intValue()));
		}

		if (charset != null) {
			ret = ret + "charset=" + DigestMD5Util.QS(charset);
		}

		if (algorithm == null) {
			throw new IllegalArgumentException("Algorithm is a required attribute. Cannot be null");
		} else {
			ret = ret + "algorithm=" + DigestMD5Util.QS(algorithm);
		}

		/**
		 * Cipher is optional and should be present only when one of the
		 * qop options is "auth-conf". Other cipher options are not
		 * yet defined in this implementation
		 */
		if (qops.contains("auth-conf")) {
			// A cipher is required exactly when qops contains "auth-conf" and refused otherwise.
			// contains uses equals, so the match is case sensitive.
			if (cipher == null) {
				throw new IllegalArgumentException("Cipher should only be present if one of qop options is auth-conf");
			} else {
				ret = ret + "cipher=" + DigestMD5Util.QS(cipher);
			}
		} else {
			if (cipher != null) {
				throw new IllegalArgumentException("Cipher should only be present if one of qop options is auth-conf");
			}
		}

		/**
		 * Adding the additional parameters and values if not null into the challenge
		 *
		 * Both these arrays must be the same size.
		 */

		if (additionalParams != null && additionalValues != null) {
			// Length is compared only when both arrays are non-null. If either is null, no
			// additional directives are written.
			if (additionalParams.length != additionalValues.length) {
				throw new IllegalArgumentException("Arrays Additional parameters and Additional values should be of the same length");
			}

			for (int i = 0; i < additionalParams.length; i++) {
				// A pair is skipped when either its name or its value is null.
				if (additionalParams[i] != null && additionalValues[i] != null) {
					// Only the last index is written without a trailing comma. If that last pair
					// is skipped, the string still ends in a comma and the trim below removes it.
					if (i == (additionalParams.length - 1)) {
						/* if this is the last additional parameter -
						 * dont suffix a ','
						 */
						ret = ret + additionalParams[i] + "=" +
							DigestMD5Util.Q(additionalValues[i]);
					} else {
						ret = ret + additionalParams[i] + "=" +
							DigestMD5Util.QS(additionalValues[i]);
					}
				}
			}
		}
		// Removes one trailing comma, so the challenge never ends in a separator, for example when
		// no additional parameters are given.
		if (ret.endsWith(",")) {
			/* This would be the case if the last additional parameter
			 * was not appended.
			 */
			ret = ret.substring(0, ret.length() - 1);
		}

		try {
			DigestMD5Util.isISO_8859_1Complaint(ret);
			// The challenge is always ISO-8859-1 bytes, whatever the charset directive says.
			return ret.getBytes(DigestMD5Util.ISO_8859_1);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("All challenge parameters must be encoded with ISO-8859-1");
		}

	}

   /** Adds quotes to a string
   * @param str String to be quoted
   * @return the quoted string.
   */

  private static String Q(String str) {
    // The value is wrapped in double quotes with no escaping. StringBuffer.append writes a null
    // value as the four characters null.
    return (new StringBuffer("\"").append(str).append("\"")).toString();
  }

  /** Adds quotes to a string and a seperator
   * @param str String to be quoted
   * @return the quoted string with "," appended
   */
  private static String QS(String str) {
    String separator = ",";
    // Example: QS("auth") returns "auth", including the quotes and a trailing comma.
    return (new StringBuffer(DigestMD5Util.Q(str)).append(separator)).toString();
  }

	/**
	 * Constructs the byte[] buffer that is returned to the
	 * server as a response from the client.
	 *
	 * It is upto the implementation to ensure that the username,
	 * and password parameters are encoded correctly.
	 *
	 * @param username Username for authentication. Cannot be null.
	 * @param password Password for authentication. It is upto the implementation to ensure that the charset encoding is correct.
	 * @param realm Realm for the specified username. Should be ISO-8859-1 encodable
	 * @param maxbuf Maximum buffer size that the client is willing to receive. Can be null.
	 * @param charset Charset used on the client. Can be null, ISO-8859-1 or UTF-8
	 * @param nonce Nonce received from the server. Cannot be null and should be ISO-8859-1 encodable.
	 * @param cnonce String containing random data from the client. Needed for the computation of the authentication response. Should be ISO-8859-1 encodable.
	 * @param nc  Number of times nonce is encountered. Cannot be null.
	 * @param qop Quality of protection desired on the client. Can be null and should be ISO-8859-1 encodable.
	 * @param servtype Service type used to build the digest-uri. Cannot be null.
	 * @param host Host used to build the digest-uri. Cannot be null.
	 * @param servname Service name appended to the digest-uri if it differs from host. Can be null.
	 * @param cipher Optional cipher to be used only if qop option is "auth-conf".
	 * @param authzid Authorization id
	 * @param additionalParams  Additional parameters that you may want to pass to the server.
	 * @param additionalValues  Additcional values corresponding to the parameter names.
	 *
	 * @throws SaslException if one of the required arguments is null.
	 * @throws IllegalArgumentException if one of the arguments cannot be encoded.
	 * @return a byte[] buffer suitable for sending back to the server.
	 */

	static byte[] buildResponse(String username, String password, String realm,
		Integer maxbuf, String charset, String nonce, String cnonce,
		Integer nc, String qop, String servtype, String host, String servname,
		String cipher, String authzid, String[] additionalParams,
		String[] additionalValues) throws SaslException {


		// The charset directive decides how username and password are checked: null or
		// "ISO-8859-1" uses ISO-8859-1, "UTF-8" uses UTF-8, either in any case. Any other value is
		// rejected.
		if (charset == null || charset.equalsIgnoreCase(DigestMD5Util.ISO_8859_1)) {
			try {
				DigestMD5Util.isISO_8859_1Complaint(password);
				DigestMD5Util.isISO_8859_1Complaint(username);
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalArgumentException ("password and username must be ISO-8859-1 complaint since charset is null or set at ISO-8859-1");
			}
		} else if (charset.equalsIgnoreCase(DigestMD5Util.UTF_8)) {
			try {
				DigestMD5Util.isUTF_8Complaint(username);
				DigestMD5Util.isUTF_8Complaint(password);
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalArgumentException ("password and username must be UTF-8 complaint since charset is " + charset);
			}
		} else {
			throw new IllegalArgumentException("Invalid charset value " + charset);
		}

		// All other values are checked against ISO-8859-1 whatever the charset is.
		try {
			DigestMD5Util.isISO_8859_1Complaint(realm);
			DigestMD5Util.isISO_8859_1Complaint(nonce);
			DigestMD5Util.isISO_8859_1Complaint(qop);
			DigestMD5Util.isISO_8859_1Complaint(servtype);
			DigestMD5Util.isISO_8859_1Complaint(host);
			DigestMD5Util.isISO_8859_1Complaint(servname);
			DigestMD5Util.isISO_8859_1Complaint(servname);
			DigestMD5Util.isISO_8859_1Complaint(authzid);
			if (additionalParams != null) {
				for (int i = 0; i < additionalParams.length; i++) {
					DigestMD5Util.isISO_8859_1Complaint(additionalParams[i]);
				}
			}
			if (additionalValues != null) {
				for (int i = 0; i < additionalValues.length; i++) {
					DigestMD5Util.isISO_8859_1Complaint(additionalValues[i]);
				}
			}
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException ("password and username must be ISO-8859-1 complaint since charset is null or set at ISO-8859-1");
		}

		String ret = "";

		// The required-field checks run after the encodability checks, which let null through. A
		// null username therefore reaches this point and throws SaslException.
		if (username == null) {
			throw new SaslException("username is required when building MD5-DIGEST response. Cannot be null");
		} else {
			ret = ret + "username=" + DigestMD5Util.QS(username);
		}

		/* realm should already contain a value as pointed out by the
		 * challenge.. don't check for null and throw exception.. let it be..
		 */

		if (realm != null) {
			// An absent realm leaves out the directive but hashes as "", so the first part of A1
			// becomes username + "::" + password.
			ret = ret + "realm=" + DigestMD5Util.QS(realm);
		} else {
			/* No realm in the challenge, set a default value for the
			 * response to compute properly
			 */
			realm = "";
		}

		if (nonce == null) {
			throw new SaslException("nonce is required when building MD5-DIGEST response. Cannot be null");
		} else {
			ret = ret + "nonce=" + DigestMD5Util.QS(nonce);
		}

		// cnonce is appended without a null check.
		ret = ret + "cnonce=" + DigestMD5Util.QS(cnonce);

		if (nc == null) {
			throw new SaslException("nc is required when building MD5-DIGEST response. Cannot be null");
		} else {
			// Written as 8 hex digits, for example nc 1 gives "00000001".
			ret = ret + "nc=" + DigestMD5Util.QS(DigestMD5Util.formatNC(nc.intValue()));
		}

		// The default "auth" is used both in the qop directive and in the response hash, so the
		// two always agree.
		if (qop == null) {
			/* Default to "auth" when no qop is given.
			*/
			qop = "auth";
		}

		ret = ret + "qop=" + DigestMD5Util.QS(qop);

		if (servtype == null) {
			throw new SaslException("serv-type is required when building MD5-DIGEST response. Cannot be null");
		}

		if (host == null) {
			throw new SaslException("host is required when building MD5-DIGEST response. Cannot be null");
		}

		/* This "should" pass. If servtype, host are null, exceptions should
		 * have been thrown from before.
		 */
		String digestUri = servtype + "/" + host;
		// Example: servtype "xmpp" and host "realm.example" give "xmpp/realm.example". servname is
		// appended only when it is non-null and differs from host.
		if (servname != null && !servname.equals(host)) {
			digestUri = digestUri + "/" + servname;
		}

		ret = ret + "digest-uri=" +  DigestMD5Util.QS(digestUri);

		/**
		 * Now the response itself
		 */
		try {
			// The bytes are decoded with the same charset computeResponse encoded them with (null
			// means ISO-8859-1), so the 32 hex characters come back unchanged.
			String convCharset = null;
			if (charset == null) {
				convCharset = DigestMD5Util.ISO_8859_1;
			} else {
				convCharset = charset;
			}

			// authenticate is true here, so A2 starts with "AUTHENTICATE:".
			ret = ret + "response=" + DigestMD5Util.QS(new String(DigestMD5Util.computeResponse(username,
				realm, password, nonce, cnonce, authzid, nc, qop, digestUri, charset,
				true), convCharset));
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("Error occured while encoding response to " + charset);
		}

		if (maxbuf != null) {
			ret = ret + "maxbuf=" + DigestMD5Util.QS(String.valueOf(maxbuf.intValue()));
		}

		if (charset != null) {
			ret = ret + "charset=" + DigestMD5Util.QS(charset);
		}

		// qop cannot be null here because of the default set above. The cipher is written only for
		// auth-conf; any other qop with a non-null cipher throws.
		if (qop.equals("auth-conf")) {
			ret = ret + "cipher=" + DigestMD5Util.QS(cipher);
		} else {
			if (cipher != null) {
				throw new SaslException("Cipher should only be present if auth-conf is negotiated");
			}
		}
		if (authzid != null) {
			ret = ret + "authzid=" + DigestMD5Util.QS(authzid);
		}

		if (additionalParams != null && additionalValues != null) {
			if (additionalParams.length != additionalValues.length) {
				throw new SaslException("Arrays Additional parameters and Additional values should be of the same length");
			}

			for (int i = 0; i < additionalParams.length; i++) {
				if (additionalParams[i] != null && additionalValues[i] != null) {
					if (i == (additionalParams.length - 1)) {
						/* if this is the last additional parameter -
						 * dont suffix a ','
						 */
						ret = ret + additionalParams[i] + "=" +
							DigestMD5Util.Q(additionalValues[i]);
					} else {
						ret = ret + additionalParams[i] + "=" +
							DigestMD5Util.QS(additionalValues[i]);
					}
				}
			}
		}
		if (ret.endsWith(",")) {
			/* This would be the case if the last additional parameter
			 * was not appended.
			 */
			ret = ret.substring(0, ret.length() - 1);
		}
		try {
			// Unlike the challenge, the whole response is encoded with the charset directive, or
			// ISO-8859-1 when it is null.
			return ret.getBytes(charset == null ? DigestMD5Util.ISO_8859_1 : charset);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("All challenge parameters must be encoded with " + charset);
		}
	}

	/**
	 * Computes the response  for the specified username.
	 * The username and password must be already be converted
	 * to ISO-8859-1 byte sequences if (charset == null || charset == ISO-8859-1).
	 * Or it must have already been converted to UTF-8 byte sequences
	 * as per section 5 in RFC 3629.
	 *
	 * If the encoding chosen is protocol specific and if the string cannot be
	 * encoded/decoded into that specific protocol appropriately, then, you might
	 * want to use a Protocol Specific Normalization Routine before using this method.
	 *
	 * @param username Username for authentication. It is upto the implementation to ensure that the charset encoding is correct.
	 * @param password Password for authentication. It is upto the implementation to ensure that the charset encoding is correct.
	 * @param realm Realm for the specified username. Should be ISO-8859-1 encodable
	 * @param nonce Nonce received from the server. Cannot be null and should be ISO-8859-1 encodable.
	 * @param cnonce String containing random data from the client. Needed for the computation of the authentication response. Cannot be null and should be ISO-8859-1 encodable.
	 * @param authzid Authorization id. Can be null.
	 * @param nc  Number of times nonce is encountered. Cannot be null.
	 * @param qop Quality of protection desired on the client. Cannot be null and should be ISO-8859-1 encodable.
	 * @param digestUri digest-uri defined in section 2.1.2.1 in RFC 2831
	 * @param charset Charset used on the client. Can be null
	 * @param authenticate if set to true, calculates AUTHENTICATE response else AUTHORIZE response
	 * @throws IllegalArgumentException if username or password cannot be encoded as specified
	 * @throws SaslException if the nonce-count is out of range
	 * @return user response
	 */

	static byte[] computeResponse (String username, String realm, String password,
		String nonce, String cnonce, String authzid, Integer nc,
		String qop, String digestUri, String charset, boolean authenticate)
		throws SaslException {

		// From here on, a null charset means ISO-8859-1, including for the returned bytes.
		if (charset == null) {
			charset = DigestMD5Util.ISO_8859_1;
		}

		try {
			// These calls only raise UnsupportedEncodingException for an unknown charset name; the
			// bytes are thrown away. A null username or password throws NullPointerException here.
			username.getBytes(charset);
			password.getBytes(charset);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException ("password and username computeResponse() parameters must be encoded with " + charset);
		}

		try {
			DigestMD5Util.isISO_8859_1Complaint(realm);
			DigestMD5Util.isISO_8859_1Complaint(nonce);
			DigestMD5Util.isISO_8859_1Complaint(qop);
			DigestMD5Util.isISO_8859_1Complaint(cnonce);
			DigestMD5Util.isISO_8859_1Complaint(digestUri);
			DigestMD5Util.isISO_8859_1Complaint(authzid);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException ("password and username must be ISO-8859-1 complaint since charset is null or set at ISO-8859-1");
		}

		byte[] usernameBytes = null, passwordBytes = null;
		try {
			// The encoding is chosen per string. A value accepted by isISO_8859_1SubsetUTF_8 is
			// encoded as ISO-8859-1 even when charset is UTF-8; any other value uses charset.
			if (DigestMD5Util.isISO_8859_1SubsetUTF_8(username)) {
				usernameBytes = username.getBytes(DigestMD5Util.ISO_8859_1);
			} else {
				usernameBytes = username.getBytes(charset);
			}

			if (DigestMD5Util.isISO_8859_1SubsetUTF_8(password)) {
				passwordBytes = password.getBytes(DigestMD5Util.ISO_8859_1);
			} else {
				passwordBytes = password.getBytes(charset);
			}
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("Error while encoding/decoding username and password");
		}
		/**
		 * String to append to create initial A1
		 */
		Object[] md5Strings = {
			usernameBytes,
			":",
			realm,
			":",
			passwordBytes
		};
		/**
		 * Section 2.1.2.1 in RFC 2831
		 */
		Object[] strsToAppend = null;
		// With or without authzid, the first part of A1 is the MD5 of the encoded
		// username:realm:password bytes.
		if (authzid == null) {
			Object[] temp = {
				DigestUtils.md5(CommonUtil.appendStrings(md5Strings)),
				":",
				nonce,
				":",
				cnonce
			};
			strsToAppend = temp;
		} else {
			Object[] temp = {
				DigestUtils.md5(CommonUtil.appendStrings(md5Strings)),
				":",
				nonce,
				":",
				cnonce,
				":",
				authzid
			};
			strsToAppend = temp;
		}

		byte[] A1 = CommonUtil.appendStrings(strsToAppend);

		/**
		 * Section 2.1.2.1 in RFC 2831
		 */
		String A2 = null;

		// authenticate true gives the prefix "AUTHENTICATE:"; false gives a bare ":".
		if (authenticate) {
			A2 = "AUTHENTICATE:";
		} else {
			A2 = ":";
		}

		// Example: with qop "auth", A2 is "AUTHENTICATE:xmpp/realm.example". auth-int and
		// auth-conf append ":" and 32 zeros. Any other qop leaves A2 as the prefix alone.
		if (qop.equals("auth")) {
			A2 = A2 + digestUri;
		} else if (qop.equals("auth-int") || qop.equals("auth-conf")) {
			A2 = A2 + digestUri + ":00000000000000000000000000000000";
		}


		/**
		 * Section 2.1.2.1 in RFC 2831
		 */
		String ret = DigestUtils.md5Hex(DigestUtils.md5Hex(A1) + ":" + nonce + ":" +
			DigestMD5Util.formatNC(nc.intValue()) +
			":" + cnonce + ":" + qop + ":" + DigestUtils.md5Hex(A2));
		// md5Hex yields 32 lowercase hex characters, so ISO-8859-1 or UTF-8 both encode the result
		// to 32 bytes.
		try {
			return ret.getBytes(charset);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("All computeResponse() parameters must be encoded with " + charset);
		}

	}

	/**
	 * Computes the rspauth as defined in section 2.1.3 in RFC 2831
	 *
	 * It is upto the implementation to ensure that the charset is correct
	 * It is also upto the implemetation to ensure that the username and password
	 * are in the correct encoding
	 *
	 * This is similar to the computeResponse
	 *
	 * @param username Username for authentication. It is upto the implementation to ensure that the charset encoding is correct.
	 * @param password Password for authentication. It is upto the implementation to ensure that the charset encoding is correct.
	 * @param realm Realm for the specified username. Should be ISO-8859-1 encodable
	 * @param nonce Nonce received from the server. Cannot be null and should be ISO-8859-1 encodable.
	 * @param cnonce String containing random data from the client. Needed for the computation of the authentication response. Cannot be null and should be ISO-8859-1 encodable.
	 * @param authzid Authorization id. Can be null.
	 * @param nc  Number of times nonce is encountered. Cannot be null.
	 * @param qop Quality of protection desired on the client. Cannot be null and should be ISO-8859-1 encodable.
	 * @param digestUri digest-uri defined in section 2.1.2.1 in RFC 2831
	 * @param charset Charset used on the client. Can be null
	 * @throws IllegalArgumentException if username or password cannot be encoded as specified
	 * @throws SaslException if the nonce-count is out of range
	 * @return the rspauth directive
	 */
	static byte[] computeRspAuth(String username, String realm, String password,
		String nonce, String cnonce, String authzid, Integer nc,
		String qop, String digestUri, String charset) throws SaslException {

		// authenticate is false here, so A2 is ":" digest-uri as section 2.1.3 says, and the value
		// differs from the response directive.
		byte[] response = DigestMD5Util.computeResponse(username, realm, password,
			nonce, cnonce, authzid, nc, qop, digestUri, charset, false);
		String convCharset = null;
		if (charset == null) {
			convCharset = DigestMD5Util.ISO_8859_1;
		} else {
			convCharset = charset;
		}

		try {
			// Result has the form rspauth="<32 hex characters>" with no trailing comma.
			return ("rspauth=" + DigestMD5Util.Q(new String (response, convCharset))).
				getBytes(convCharset);
		} catch (UnsupportedEncodingException ex) {
		throw new IllegalArgumentException("All computeRspAuth() parameters must be complaint to " + convCharset);
	}
	}

	/**
	* Formats the nonce count into an 8 digit hex string.
	* General utility method.
	*
	* @param nc Nonce-count
	* @throws SaslException if the hex form of nc is longer than 8 digits
	**/
  static String formatNC(int nc) throws SaslException {
    // Integer.toHexString prints negative values as unsigned, for example -1 gives "ffffffff". An
    // int has at most 8 hex digits, so for any int this check does not throw. Padding example: 255
    // gives "000000ff".
    String hexString = Integer.toHexString(nc);
    int hsl = hexString.length();
		if (hsl > 8) {
			throw new SaslException("nonce-count is out of range");
		}
    for (int i = 0; i < (8 - hsl); i++) {
      hexString = "0" + hexString;
    }
    return hexString;
  }

	/**
	 * Removes at most one quote from each end, each end checked separately. "\"abc\"" and "\"abc"
	 * both give abc, and a lone quote gives "". A null value throws NullPointerException.
	 */
	public static String stripQuotes(String value) {
		if (value.startsWith("\"")) {
			value = value.substring(1);
		}
		if (value.endsWith("\"")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;

	}

	/**
	 * Encode a given string using ISO-8859-1
	 *
	 * @param value the string to be encoded
	 *
	 * @throws SaslException when the string cannot be encoded as ISO-8859-1
	 * @return the byte[] representing the ISO-8859-1 encoded string
	 *
	 */
	private static byte[] getISO_8859_1Bytes(String value) throws SaslException {

		try {
			return value.getBytes(DigestMD5Util.ISO_8859_1);
		} catch (Exception e) {
			throw new SaslException("Unable to parse string to ISO-8859-1", e);
		}
	}

	/**
	 * Creates a new string from the passed byte array,
	 * decoded with the platform default charset.
	 *
	 * @param b the encoded byte array
	 *
	 * @return the string represented by b
	 */
	private static String createISO_8859_1String(byte[] b) {
		return new String(b);
	}


	/**
	 * Checks whether the value is a subset of UTF-8 or ISO-8859-1.
	 * If this method returns true, then the string contains chars
	 * within the ISO-8859-1 code page, and hence can be encoded
	 * using ISO_8859_1. Otherwise it
	 * should be encoded using UTF-8. In most cases where the string contains only
	 * the ASCII 0-127 chars, this method returns true.
	 *
	 * Calling getBytes("ISO-8859-1") or getBytes("UTF-8") may encode bytes in the subset
	 * UTF-8 \ ISO-8859-1 differently. Hence it is necessary to use this method
	 * in order to determine the correct encoding format.
	 *
	 * @param value String whose charset format has to be determined
	 * @return true if the string should be encoded using ISO-8859-1
	 */

	private static boolean isISO_8859_1SubsetUTF_8(String value) {
		// Null counts as ISO-8859-1, so a null username or password takes the ISO-8859-1 branch in
		// the callers.
		if (value == null) {
			/* Will be considered as
			 * safe to do
			 */
			return true;
		}

		boolean complaint = true; // should be true unless proven otherwise
		char[] chars = value.toCharArray();
		/* iterate through chars. If any char > 255, break out.
		* If a char in 192 - 195 is followed by another char
		* in 192 - 195, the value is not treated as ISO-8859-1.
		*/
		for (int i = 0; i < chars.length; i++) {
			// The rule is: any char above 255 gives false, and two consecutive chars in 192 to 195
			// give false; everything else gives true. Example: "café" gives true, as é is 233 and
			// in ISO-8859-1, while "€" gives false.
			if (chars[i] > 255) {
				complaint = false;
				break;
			} else if (chars[i] >= 192 && chars[i] <= 195) {
				// Bounds guard, so the last char is never compared with a successor.
				if (i+1 <= chars.length -1) {
					if (chars[i+1] >= 192 && chars[i+1] <= 195) {
						complaint = false;
					}
				}
			}
		}
		return complaint;
	}

	/**
	 * Tests whether the string can be encoded as ISO-8859-1.
	 *
	 * @param value String that will be tested if you can encode as ISO-8859-1
	 *
	 * @throws UnsupportedEncodingException If ISO-8859-1 encoding is not supported
	 */
	private static void isISO_8859_1Complaint(String value) throws UnsupportedEncodingException {
		// A null value is skipped, so these checks never reject null.
		if (value != null) {
			value.getBytes(DigestMD5Util.ISO_8859_1);
		}
	}

	/**
	 * Tests whether the string can be encoded as UTF-8.
	 *
	 * Flow is similar to {@link #isISO_8859_1Complaint} using java getBytes().
	 *
	 * @param value String that will be tested if you can encode as UTF-8
	 *
	 * @throws UnsupportedEncodingException If UTF-8 encoding is not supported
	 */
	private static void isUTF_8Complaint(String value) throws UnsupportedEncodingException {
		if (value != null) {
			value.getBytes(DigestMD5Util.UTF_8);
		}
	}



	/**
	* Computes the A1 value used as the integrity key for the given credentials.
	*/
	static byte[] getIntegrityKey(String username, String realm, String password,
		String nonce, String cnonce, String authzid,
		String charset) throws SaslException {
		// As in computeResponse, a null charset means ISO-8859-1.
		if (charset == null) {
			charset = DigestMD5Util.ISO_8859_1;
		}
		byte[] usernameBytes = null, passwordBytes = null;
		try {
			if (DigestMD5Util.isISO_8859_1SubsetUTF_8(username)) {
				usernameBytes = username.getBytes(DigestMD5Util.ISO_8859_1);
			} else {
				usernameBytes = username.getBytes(charset);
			}

			if (DigestMD5Util.isISO_8859_1SubsetUTF_8(password)) {
				passwordBytes = password.getBytes(DigestMD5Util.ISO_8859_1);
			} else {
				passwordBytes = password.getBytes(charset);
			}
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("Error while encoding/decoding username and password");
		}
		/**
		 * String to append to create initial A1
		 */
		Object[] md5Strings = {
			usernameBytes,
			":",
			realm,
			":",
			passwordBytes
		};
		/**
		 * Section 2.1.2.1 in RFC 2831
		 */
		Object[] strsToAppend = null;
		if (authzid == null) {
			Object[] temp = {
				DigestUtils.md5(CommonUtil.appendStrings(md5Strings)),
				":",
				nonce,
				":",
				cnonce
			};
			strsToAppend = temp;
		} else {
			Object[] temp = {
				DigestUtils.md5(CommonUtil.appendStrings(md5Strings)),
				":",
				nonce,
				":",
				cnonce,
				":",
				authzid
			};
			strsToAppend = temp;
		}
		byte[] A1 = CommonUtil.appendStrings(strsToAppend);
		// Returns A1 itself, not its MD5 hash.
		return A1;
	}

	/** Key client-to-server signing key magic constant
	 *
	 * @param sessionKey Current session key.
	 *
	 * @return byte[] Key to construct client-to-server->internal client key
   */
  public static byte[] getKic(byte[] sessionKey) {
		// The session key is hashed again here, then followed by the direction constant.
		Object[] appendStrsClient = {
			DigestUtils.md5(sessionKey),
			"Digest session key to client-to-server signing key magic constant"
		};
    return CommonUtil.appendStrings(appendStrsClient);
  }

	/** Key server-to-client signing key magic constant
	 *
	 * @param sessionKey Current session key.
	 *
	 * @return byte[] Key to construct server-to-client->internal server key
	 */
  public static byte[] getKis(byte[] sessionKey) {
		// Differs from getKic only in the constant string, so swapping the two swaps the
		// directions.
		Object[] appendStrsServer = {
			DigestUtils.md5(sessionKey),
			"Digest session key to server-to-client signing key magic constant"
		};
    return CommonUtil.appendStrings(appendStrsServer);
  }

	/** Key client-to-server sealing key magic constant
	 *
	 * @param sessionKey Current session key.
	 * @param cipher Negotiated cipher.
	 *
	 * @return always null
	 */
  public static byte[] getKcc(byte[] sessionKey, String cipher) {
		/**
		 * Section 2.4 in  RFC 2831
		 */
    return null;
  }

	/** Key server-to-client sealing key magic constant
	 *
	 * @param sessionKey Current session key.
	 * @param cipher Negotiated cipher.
	 *
	 * @return always null
	 */
  public static byte[] getKcs(byte[] sessionKey, String cipher){
		/**
		 * Section 2.4 in  RFC 2831
		 */
    return null;
  }
}
