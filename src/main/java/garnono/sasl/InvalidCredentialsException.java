/*
 * An AuthException raised when the proven credentials differ from the stored ones.
 */
package garnono.sasl;

/**
 * Thrown when the credentials that the client proved do not match the stored ones.
 */
public class InvalidCredentialsException extends AuthException {

	public InvalidCredentialsException(String detail) {
		super(detail);
	}
}
