/*
 * Defines the single hook that OidcClient calls before each token request so client credentials
 * can be added to the outgoing form map. privateKeyJwt adapts a function from client ID and token
 * endpoint to a ready-made signed assertion.
 */
package io.norveto.idp.client;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Strategy for adding OAuth/OIDC token-endpoint client credentials to an outgoing form request.
 */
@FunctionalInterface
public interface OidcClientAuthentication {
    void addToTokenRequest(Map<String, Object> form, String clientId, String tokenEndpoint);

    static OidcClientAuthentication privateKeyJwt(BiFunction<String, String, String> assertionProvider) {
        Objects.requireNonNull(assertionProvider, "assertionProvider");
        return (form, clientId, tokenEndpoint) -> {
            String assertion;
            // A provider failure counts as a retryable outage, while a null or blank assertion is
            // a validation error.
            try { assertion = assertionProvider.apply(clientId, tokenEndpoint); }
            catch (RuntimeException failure) { throw new OidcDependencyUnavailableException(); }
            if (assertion == null || assertion.isBlank()) {
                throw new TokenValidationException("OIDC client assertion is missing");
            }
            form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            form.put("client_assertion", assertion);
        };
    }
}
