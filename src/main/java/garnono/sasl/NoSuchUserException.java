/*
 * An AuthException raised when the provider does not know the user.
 */
package garnono.sasl;

/**
 * Thrown when the user is unknown to the authentication information provider.
 */
public class NoSuchUserException extends AuthException {

	public NoSuchUserException(String detail) {
		super(detail);
	}
}
