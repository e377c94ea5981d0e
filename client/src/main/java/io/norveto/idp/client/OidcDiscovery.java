/*
 * Loads OIDC discovery documents for an issuer by trying four well-known URLs in order and
 * returning the first 2xx response whose issuer field matches exactly. The one-argument form
 * caches successful results per issuer in a static concurrent map until clearCache; the transport
 * form always fetches. A non-2xx status, transport error, bad JSON or issuer mismatch at one URL
 * moves on to the next, and the last failure is thrown if none succeed.
 */
package io.norveto.idp.client;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.common.serialization.JsonUtils;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generic OIDC discovery loader.
 */
public class OidcDiscovery {
    private static final Map<String, OidcDiscoveryDocument> cache = new ConcurrentHashMap<>();

    private OidcDiscovery() {}

    public static OidcDiscoveryDocument discover(String issuer) {
        String exactIssuer = OidcTenantConfig.requireText(issuer, "issuer");
        // computeIfAbsent stores nothing when fetching throws, so a failed discovery is retried on
        // the next call.
        return cache.computeIfAbsent(exactIssuer, key -> fetchDiscovery(key, OidcTransport.runtime()));
    }

    public static OidcDiscoveryDocument discover(String issuer, OidcTransport transport) {
        return fetchDiscovery(OidcTenantConfig.requireText(issuer, "issuer"), Objects.requireNonNull(transport, "transport"));
    }

    static void clearCache() {
        cache.clear();
    }

    private static OidcDiscoveryDocument fetchDiscovery(String issuer, OidcTransport transport) {
        // Holds the most recent failure so the final exception reflects the last URL tried.
        RuntimeException last = null;
        for (String url : discoveryUrls(issuer)) {
            try {
                OidcHttp.Response response = OidcHttp.get(url, "OIDC discovery", transport);
                if (response.status() < 200 || response.status() >= 300) {
                    last = new TokenValidationException(
                            "OIDC discovery returned HTTP " + response.status() + " for " + url);
                    continue;
                }
                // A parse or issuer error here is caught below and the loop continues with the
                // next URL.
                return parse(issuer, response.body());
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw last == null ? new TokenValidationException("OIDC discovery failed for " + issuer) : last;
    }

    private static List<String> discoveryUrls(String issuer) {
        String urlBase = OidcTenantConfig.normalizeIssuer(issuer);
        URI uri = URI.create(urlBase);
        String trailingPath = uri.getRawPath() == null || uri.getRawPath().isBlank() ? "" : uri.getRawPath();
        String hostRoot = "%s://%s".formatted(uri.getScheme(), uri.getRawAuthority());
        return List.of(
                urlBase + "/.well-known/openid-configuration",
                urlBase + "/.well-known/oauth-authorization-server",
                hostRoot + "/.well-known/openid-configuration" + trailingPath,
                hostRoot + "/.well-known/oauth-authorization-server" + trailingPath);
    }

    private static OidcDiscoveryDocument parse(String expectedIssuer, String body) {
        JsonNode node = readDiscoveryDocument(body);
        String issuer = requiredText(node, "issuer");
        // Compares with the issuer exactly as the caller gave it, not the normalized form used for
        // URLs.
        if (!expectedIssuer.equals(issuer)) {
            throw new TokenValidationException(
                    "OIDC discovery issuer does not match configured issuer");
        }
        // userinfo and end-session endpoints may be absent and become "".
        return new OidcDiscoveryDocument(
                issuer,
                requiredText(node, "authorization_endpoint"),
                requiredText(node, "token_endpoint"),
                requiredText(node, "jwks_uri"),
                optionalText(node, "userinfo_endpoint"),
                optionalText(node, "end_session_endpoint"),
                node);
    }

    private static JsonNode readDiscoveryDocument(String body) {
        try {
            // Any parse error becomes one TokenValidationException without its cause.
            return JsonUtils.readTree(body);
        } catch (Exception e) {
            throw new TokenValidationException("OIDC discovery document is not valid JSON");
        }
    }

    private static String requiredText(JsonNode node, String field) {
        String value = optionalText(node, field);
        if (value.isBlank()) {
            throw new TokenValidationException("OIDC discovery document is missing " + field);
        }
        return value;
    }

    private static String optionalText(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? "" : value.asText("");
    }
}
