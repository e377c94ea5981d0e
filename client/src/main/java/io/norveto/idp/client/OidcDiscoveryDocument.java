package io.norveto.idp.client;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Provider metadata read from an OIDC discovery document; optional endpoints are "" when absent.
 */
public record OidcDiscoveryDocument(String issuer, String authorizationEndpoint, String tokenEndpoint, String jwksUri,
                                    String userinfoEndpoint, String endSessionEndpoint, JsonNode json) {
}
