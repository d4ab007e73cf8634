/*
 * Concrete DIGEST-MD5 encryptor that adds nothing to AbstractMessageEncryptor.
 */
package garnono.sasl.digestmd5;

import garnono.sasl.crypto.AbstractMessageEncryptor;

public class DigestMD5MessageEncryptor extends AbstractMessageEncryptor {

	DigestMD5MessageEncryptor() {
		super();
	}
}
