/*
 * Runs the server side of DIGEST-MD5 in two calls to evaluateResponse, driven by the inherited
 * state counter. The first call ignores its input, reads realms, qops, algorithm and charset from
 * the properties, issues a fresh nonce and returns the challenge. The second call parses the
 * client's response and enforces the size, duplicate, realm, qop and nc rules. It then looks up
 * the password through the authenticator, compares the client digest with one computed from the
 * issued nonce, and returns rspauth. isComplete then reports true, and dispose passivates the
 * authenticator that lookupPassword activates.
 */
package garnono.sasl.digestmd5;

import com.antepo.utils.UniqueId;

import garnono.sasl.InvalidCredentialsException;
import garnono.sasl.NoSuchUserException;
import garnono.sasl.SaslParams;
import garnono.sasl.SaslUtil;
import garnono.sasl.ServerMechanism;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Server implemented for DIGEST-MD5 mechanism. See RFC-2831
 */
public class DigestMD5Server extends ServerMechanism implements SaslServer, DigestMD5Params, SaslParams {

    
    /**
     * Response fields that must appear; realm and qop are optional and not listed. foundAttributes
     * is indexed in parallel with this array.
     */
    private final String[] REQUIRED_RESPONSE_ATTRIBUTES = {
        "username", "nonce", "cnonce", "nc", "digest-uri", "response"
    };
    // Nonce used to challenge the client
    private String nonce = null;
    private String qop = null;
    private ArrayList qops = null;
    private String realm = null;
    private ArrayList realms = null;
    /**
     * Highest nc accepted so far; a response must carry a larger one.
     */
    private int currentNC = 0;
    /**
     * A null charset means ISO-8859-1 is used when encoding the client digest for comparison.
     */
    private String charset = null;
    private byte[] integrityKey = null;
    private String cipher = null;
    private Cipher cipherClass;

    public DigestMD5Server(Hashtable props, CallbackHandler cbh) {
        super("DIGEST-MD5", "", "", props, cbh);
    }

    public byte[] evaluateResponse(byte[] response) throws SaslException {
        // First call: the response bytes are not read, so any value, including null, is accepted.
        if (state == 0) 
        {
            String algorithm = null;
            try {

                // A wrongly typed property fails its cast and aborts with a SaslException; an
                // absent property stays null.
                realms = (ArrayList) properties.get(DigestMD5Params.REALMS);
                qops = (ArrayList) properties.get(DigestMD5Params.QOPS);
                algorithm = (String) properties.get(DigestMD5Params.ALGORITHM);
                charset = (String) properties.get(DigestMD5Params.CHARSET);

            } catch (Exception ex) {
                throw new SaslException("Error occured while trying to read server properties", ex);
            }

            //Default to auth if no qop is defined
            if (qops == null || qops.size() == 0) {
                qops = new ArrayList();
                qops.add("auth");
            }

            // The issued nonce is kept here; the second step digests with this value rather than
            // the nonce the client echoes, so a changed nonce yields a different digest.
            nonce = UniqueId.getIdentifier();
            state++;


            return DigestMD5Util.buildChallenge(realms, nonce, qops, null, null, charset, algorithm, null, null, null);
            
        } else if (state == 1) {
            // Responses of 4096 bytes or more are rejected before parsing, so 4095 bytes is the
            // largest accepted.
            if (response.length >= 4096) {
                throw new SaslException("Response size has to be less then 4096 bytes");
            }

            // Get the response
            String responseStr = new String(response);
            String username = null;
            // The realm defaults to the empty string when the client omits it, and that value is
            // used in the lookup and in the digest.
            String realm = "";
            String nonceRecieved = null;
            String cnonce = null;
            Integer nc = null;
            String digestUri = null;
            String clientResponse = null;
            boolean[] foundAttributes = new boolean[REQUIRED_RESPONSE_ATTRIBUTES.length];
            try {
                // Same key=value parsing as the client side. Unknown keys are ignored, empty
                // values are kept, and a field without '=' ends in NoSuchElementException, which
                // is caught below.
                String[] fields = responseStr.split(DigestMD5Util.FIELD_SEPARATOR);
                TreeSet treeSet = new TreeSet(); // Used to check if there are any duplicate fields
                for (int f = 0; f < fields.length; f++) {
                    StringTokenizer subTokens = new StringTokenizer(fields[f], "=");
                    String key = subTokens.nextToken();
                    // The value is the rest of the field after the first "=", so it may hold "=".
                    String value = DigestMD5Util.stripQuotes(subTokens.nextToken("").substring(1));
                    if (key.equals("username")) {
                        if (!treeSet.contains("username")) {
                            username = value;
                            treeSet.add("username");
                            recordRequiredAttribute(foundAttributes, key);
                        } else {
                            throw new SaslException("Duplicate username in response");
                        }
                    } else if (key.equals("realm")) {
                        if (!treeSet.contains("realm"))
                        {
                            // A realm is accepted only if the configured list is non-empty and
                            // contains it; with no configured realms, any realm field is refused.
                            if((realms != null && realms.size() != 0) && !realms.contains(value))
                            {
                                throw new SaslException("The realm that user specified is unavailable");
                            }
                            else if(realms == null || realms.size() == 0)
                            {
                                throw new SaslException("The realm that user specified is unavailable");
                            }
                            else
                            {
                                realm = value;
                                treeSet.add("realm");
                            }
                        }
                        else
                        {
                            throw new SaslException("Duplicate realm in response");
                        }                        
                       
                    } else if (key.equals("cnonce")) {
                        if (!treeSet.contains("cnonce")) {
                            cnonce = value;
                            treeSet.add("cnonce");
                            recordRequiredAttribute(foundAttributes, key);
                        } else {
                            throw new SaslException("Duplicate cnonce in response");
                        }
                    } else if (key.equals("nonce")) {
                        if (!treeSet.contains("nonce")) {
                            nonceRecieved = value;
                            treeSet.add("nonce");
                            recordRequiredAttribute(foundAttributes, key);
                        } else {
                            throw new SaslException("Duplicate nonce in response");
                        }
                    } else if (key.equals("nc")) {
                        // nc is hex: nc=00000001 parses to 1, which passes the first time because
                        // currentNC starts at 0. A bad hex string raises NumberFormatException,
                        // caught below. Parsing happens before the duplicate check.
                        nc = new Integer(Integer.parseInt(value, 16));

                        if (!treeSet.contains("nc")) {
                            // nc must rise above the last accepted value; an equal or lower one is
                            // refused as a replay.
                            if (nc.intValue() > currentNC) {
                                currentNC = nc.intValue();
                                treeSet.add("nc");
                                recordRequiredAttribute(foundAttributes, key);
                            } else {
                                throw new SaslException("This message is a replay message");
                            }
                        } else {
                            throw new SaslException("Duplicate nc in response");
                        }
                    } else if (key.equals("qop")) {
                        if (!treeSet.contains("qop")) {
                            // qops was filled in state 0; a response without qop leaves the qop
                            // field as it was.
                            if (qops.contains(value)) {
                                qop = value;
                                treeSet.add("qop");
                            } 
                            else {
                                throw new SaslException("The qop that user specified is unavailable");
                            }
                        } else {
                            throw new SaslException("Duplicate qop in response");
                        }
                    } else if (key.equals("digest-uri")) {
                        if (!treeSet.contains("digest-uri")) {
                            digestUri = value;
                            treeSet.add("digest-uri");
                            recordRequiredAttribute(foundAttributes, key);
                        } else {
                            throw new SaslException("Duplicate digest-uri inresponse");
                        }
                    } else if (key.equals("response")) {
                        if (!treeSet.contains("response")) {
                            clientResponse = value;
                            treeSet.add("response");
                            recordRequiredAttribute(foundAttributes, key);
                        } else {
                            throw new SaslException("Duplicate response in response");
                        }
                    }
                }
            } 
            catch (NoSuchElementException e) {
                // SaslExceptions thrown in the loop are not caught here and reach the caller
                // unchanged.
                throw new SaslException("evaluateResponse()", e);
            } catch (ClassCastException e) {
                throw new SaslException("evaluateResponse()", e);
            } catch (NumberFormatException e) {
                throw new SaslException("evaluateResponse()", e);
            }
            
            // Any required name not marked during parsing fails the step and is named in the
            // message.
            for (int i=0; i < foundAttributes.length; i++)
            {
                if ( !foundAttributes[i] )
                {
                    throw new SaslException("Required attributes is missing in response: " + REQUIRED_RESPONSE_ATTRIBUTES[i]);
                }
               
            }

            // Lookup the password
            char[] password = lookupPassword(username, realm);
            // The expected digest uses the looked-up password and the nonce issued in state 0,
            // with the nc, qop and digest-uri as the client sent them.
            byte[] serverResponse = DigestMD5Util.computeResponse(username, realm, new String(password), nonce, cnonce, null, nc, qop, digestUri,
                    charset, true);

            try {
            	// The client's value is encoded in the negotiated charset (ISO-8859-1 when none is
            	// configured) before the byte comparison.
            	if(!SaslUtil.areEqual(serverResponse, clientResponse.getBytes(charset == null ? DigestMD5Util.ISO_8859_1 : charset)))
                    throw new InvalidCredentialsException("authentication error");
                // authorizationID is set only after the digests match.
                authorizationID = username;
            } 
            catch(UnsupportedEncodingException ex) {
                throw new SaslException("Unable to decode client response using " + charset);
            }
            
            
            // Generate the response value
            serverResponse = DigestMD5Util.computeRspAuth(username, realm, new String(password), nonce, cnonce, null, nc, qop, digestUri, charset);
            
            // State 2 marks completion, and the rspauth bytes are the last challenge.
            state++;
            return serverResponse;
        }
        // Calls after completion return null.
        return null;
    }

    /**
     * Releases the authenticator that lookupPassword activated.
     */
    public void dispose() throws SaslException {
        authenticator.passivate();
    }

    public boolean isComplete() {
        return state == 2;
    }

    protected String getNegotiatedQOP() {
        return qop;
    }

    /**
     * Marks the slot whose name matches; other names leave the array unchanged.
     */
    private void recordRequiredAttribute(boolean[] markerArray, String value) {
        for (int i=0; i < REQUIRED_RESPONSE_ATTRIBUTES.length; i++) {
            if ( REQUIRED_RESPONSE_ATTRIBUTES[i].equals(value) )
            {
                markerArray[i] = true;
                break;
            }
        }
    }

    /**
     * Obtains the correct password for the given username.
     */
    private char[] lookupPassword(String userName, String realm) throws SaslException {
    	 // The authenticator is activated on every lookup with the whole properties map; with
    	 // DigestMD5HashMapAuthInfoProvider this requires a HashMap under PASSWORD_STORAGE.
    	 authenticator.activate(properties);
    	
    	 try 
    	 {
	    	 // contains is asked without the realm. With DigestMD5HashMapAuthInfoProvider it
	    	 // searches every realm, so the realm-specific lookup below can still throw
	    	 // NoSuchUserException.
	    	 if (!authenticator.contains(userName)) 
	    		 throw new NoSuchUserException(userName);
	    
	         // lookup takes a map with the username key and the REALM key.
	         Map userID = new HashMap();
	    	 userID.put("garnono.sasl.username",userName);
	         userID.put(DigestMD5Params.REALM, realm);
	         
	    	 Map credentials = authenticator.lookup(userID);
	    	 String password =(String)credentials.get("garnono.sasl.password");
	    	 
	    	 // A lookup result without a password string fails here instead of producing an empty
	    	 // digest input.
	    	 if (password == null)
	    		 throw new SaslException("lookupPassword()", new InternalError());
	    	 
	    	 return password.toCharArray();
	    	 
    	 }
    	 catch(IOException x) {
    		 // SaslException is an IOException, so it is rethrown as it is, while other
    		 // IOExceptions are wrapped.
    		 if (x instanceof SaslException)
    			 throw (SaslException) x;
    		 else
    			 throw new SaslException("lookupPassword()", x);
    	 }    	 
	 }   
}
