/*
 * Concrete DIGEST-MD5 decryptor that adds nothing to AbstractMessageDecryptor.
 */
package garnono.sasl.digestmd5;

import garnono.sasl.crypto.AbstractMessageDecryptor;

public class DigestMD5MessageDecryptor extends AbstractMessageDecryptor {

	DigestMD5MessageDecryptor() {
		super();
	}

}
