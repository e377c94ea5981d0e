/*
 * An unchecked exception, so a failed check propagates through callers without throws clauses.
 */
package io.norveto.idp.client;

/**
 * A token, discovery document, key set or token response that does not meet policy.
 */
public class TokenValidationException extends RuntimeException {
    public TokenValidationException(String message) {
        super(message);
    }

    public TokenValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
