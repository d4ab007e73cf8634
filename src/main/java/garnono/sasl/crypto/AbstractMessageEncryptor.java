package garnono.sasl.crypto;

/**
 * Base of the mechanisms' message encryptors.
 */
public abstract class AbstractMessageEncryptor {
}
