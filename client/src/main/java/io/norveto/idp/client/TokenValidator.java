/*
 * By default a validator has priority 0 and supports every request, so an implementation overrides
 * these only to be preferred or to decline some requests.
 */
package io.norveto.idp.client;

/**
 * Validates a token against a request's issuer, audiences, token use and time.
 *
 * <p>Where several validators are available, the one with the highest priority whose {@link #supports} holds is
 * used.</p>
 */
public interface TokenValidator {
    JwtClaims validate(TokenValidationRequest request);

    default int priority() {
        return 0;
    }

    default boolean supports(TokenValidationRequest request) {
        return true;
    }
}
