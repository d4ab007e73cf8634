package garnono.sasl.crypto;

/**
 * Base of the mechanisms' message decryptors.
 */
public abstract class AbstractMessageDecryptor {
}
