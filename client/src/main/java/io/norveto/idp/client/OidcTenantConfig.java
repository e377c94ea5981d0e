/*
 * A record of one client's settings whose compact constructor checks that issuer and client id are
 * present and replaces absent credentials, so later code never sees null credentials.
 */
package io.norveto.idp.client;

/**
 * Configuration of one OIDC client at one issuer.
 *
 * <p>The issuer is kept exactly as given; {@link #normalizeIssuer(String)} gives the URL base that discovery
 * builds its well-known URLs on.</p>
 */
public record OidcTenantConfig(String issuer, String clientId, String redirectUri, String resourceAudience,
                               String scope, OidcClientCredentials clientCredentials) {
    /**
     * Issuer and client id must be non-blank. Null credentials mean a public client.
     */
    public OidcTenantConfig {
        // The issuer is checked first, so a config missing both values reports "issuer is
        // required".
        requireText(issuer, "issuer");
        requireText(clientId, "clientId");
        // Null becomes OidcClientCredentials.none(), the same value the five-argument constructor
        // passes.
        clientCredentials = clientCredentials == null ? OidcClientCredentials.none() : clientCredentials;
    }

    /** A public client that authenticates with PKCE alone. */
    public OidcTenantConfig(String issuer, String clientId, String redirectUri, String resourceAudience, String scope) {
        // Delegates to the canonical constructor, so the same checks run.
        this(issuer, clientId, redirectUri, resourceAudience, scope, OidcClientCredentials.none());
    }

    /**
     * Returns the value exactly as given, so an exact issuer stays exact.
     *
     * @throws IllegalArgumentException when the value is null or blank
     */
    public static String requireText(String value, String name) {
        // Blank covers whitespace-only values, so "  " is rejected just like null or "".
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    /** The issuer without trailing slashes, e.g. "https://idp.example/tenant/" gives "https://idp.example/tenant". */
    public static String normalizeIssuer(String issuer) {
        return requireText(issuer, "issuer").replaceAll("/+$", "");
    }
}
