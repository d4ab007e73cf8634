package garnono.sasl;

/**
 * Marks the classes that read SASL property keys.
 */
public interface SaslParams {
}
