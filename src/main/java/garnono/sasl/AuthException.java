/*
 * A SaslException subtype for authentication data that is missing or does not match, optionally
 * carrying the underlying cause.
 */
package garnono.sasl;

import javax.security.sasl.SaslException;

/**
 * Thrown when authentication information cannot be obtained or does not match.
 */
public class AuthException extends SaslException {

	public AuthException(String detail) {
		super(detail);
	}

	public AuthException(String detail, Throwable ex) {
		super(detail, ex);
	}
}
