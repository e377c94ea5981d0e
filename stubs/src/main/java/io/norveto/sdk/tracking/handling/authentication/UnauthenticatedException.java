package io.norveto.sdk.tracking.handling.authentication;

/**
 * Stand-in for the Norveto SDK's rejection of a request without a user.
 */
public class UnauthenticatedException extends RuntimeException {
    public UnauthenticatedException(String message) {
        super(message);
    }
}
