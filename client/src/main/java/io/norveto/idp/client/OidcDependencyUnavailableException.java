package io.norveto.idp.client;

/**
 * Retryable infrastructure failure while talking to an OIDC dependency, such as discovery or the token endpoint.
 */
public final class OidcDependencyUnavailableException extends RuntimeException {
    public OidcDependencyUnavailableException() {
        // No cause and suppression disabled; the stack trace stays writable.
        super("OIDC dependency is temporarily unavailable", null, false, true);
    }
}
