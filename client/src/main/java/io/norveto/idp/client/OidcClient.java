/*
 * Builds OIDC authorization and end-session URLs and performs token-endpoint calls (authorization
 * code, refresh, token exchange) against a discovery document whose issuer must equal the
 * configured one. Each token call builds an ordered form map and lets the authentication strategy
 * add credentials. It then posts the form through OidcHttp over the transport and maps 429 or 5xx
 * to OidcDependencyUnavailableException and other non-2xx statuses to TokenValidationException.
 * Finally it parses the body with a strict JSON mapper into a TokenResponse. Token exchange also
 * checks the issued token's type, lifetime and scopes. Instances never change; withRedirectUri
 * returns a new client.
 */
package io.norveto.idp.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Low-level client for generic OIDC/OAuth2 authorization-code, refresh, and RFC 8693 token exchanges using explicit
 * transport and client-authentication strategies.
 */
public class OidcClient {
    /**
     * A strict mapper: a duplicated key such as two access_token members, or trailing content such
     * as {"a":1}{"b":2}, fails parsing instead of keeping one value.
     */
    private static final ObjectMapper JSON =
            new ObjectMapper(JsonFactory.builder().enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build())
                    .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private final OidcTenantConfig config;
    private final OidcDiscoveryDocument discovery;
    private final OidcTransport transport;
    private final OidcClientAuthentication authentication;

    public OidcClient(OidcTenantConfig config) {
        // Goes through the process-wide discovery cache keyed by the exact issuer, so clients for
        // the same issuer share one fetched document.
        this(config, OidcDiscovery.discover(config.issuer()));
    }

    public OidcClient(OidcTenantConfig config, OidcDiscoveryDocument discovery) {
        // The config's own credentials serve as the authentication strategy, since
        // OidcClientCredentials implements OidcClientAuthentication.
        this(config, discovery, OidcTransport.runtime(), config.clientCredentials());
    }

    public OidcClient(OidcTenantConfig config, OidcTransport transport,
                      OidcClientAuthentication authentication) {
        // Discovery with an explicit transport skips the cache, so each construction fetches the
        // document again.
        this(config, OidcDiscovery.discover(config.issuer(), transport), transport, authentication);
    }

    public OidcClient(OidcTenantConfig config, OidcDiscoveryDocument discovery, OidcTransport transport,
                      OidcClientAuthentication authentication) {
        this.config = Objects.requireNonNull(config, "config");
        this.discovery = Objects.requireNonNull(discovery, "discovery");
        this.transport = Objects.requireNonNull(transport, "transport");
        this.authentication = Objects.requireNonNull(authentication, "authentication");
        // Exact string comparison, applied even to a document passed in directly; a trailing-slash
        // difference is enough to reject it.
        if (!config.issuer().equals(discovery.issuer())) {
            throw new TokenValidationException("OIDC discovery issuer does not match configured issuer");
        }
    }

    public OidcClient withRedirectUri(String redirectUri) {
        // Copies every other config value and reuses discovery, transport and authentication, so
        // no discovery request is made.
        return new OidcClient(new OidcTenantConfig(config.issuer(), config.clientId(), redirectUri,
                config.resourceAudience(), config.scope(), config.clientCredentials()), discovery, transport,
                authentication);
    }

    public String authorizationUrl(Pkce pkce, String state) {
        // Passing null for the nonce means no nonce parameter is emitted.
        return authorizationUrlInternal(pkce, state, null);
    }

    public String authorizationUrl(Pkce pkce, String state, String nonce) {
        return authorizationUrlInternal(
                pkce, state, OidcTenantConfig.requireText(nonce, "nonce"));
    }

    private String authorizationUrlInternal(Pkce pkce, String state, String nonce) {
        // No extra parameters, so the only rejection the extras check can cause is none.
        return authorizationUrl(pkce, state, nonce, Map.of());
    }

    public String authorizationUrl(Pkce pkce, String state, String nonce, Map<String, String> parameters) {
        // LinkedHashMap keeps the standard parameters first and in this order in the URL, with
        // validated extras appended after them.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("client_id", config.clientId());
        query.put("redirect_uri", config.redirectUri());
        query.put("response_type", "code");
        query.put("scope", config.scope());
        query.put("state", state);
        if (nonce != null) {
            query.put("nonce", nonce);
        }
        query.put("code_challenge_method", "S256");
        query.put("code_challenge", pkce.challenge());
        // At most 16 extras, checked before any of them are examined.
        if (parameters.size() > 16) {
            throw new IllegalArgumentException("Too many authorization parameters");
        }
        parameters.forEach((name, value) -> {
            // An extra must be named by a letter followed by up to 63 letters, digits or
            // underscores. It must not replace a parameter already in the query or use a reserved
            // name. Its value must be non-null, at most 1024 chars and free of control characters.
            // For example, prompt=login passes; state is rejected because it is already set; nonce
            // is rejected even when no nonce was given.
            if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,63}")
                    || query.containsKey(name)
                    || Set.of("nonce", "request", "request_uri", "response_mode", "resource", "audience",
                    "id_token_hint", "code_verifier", "client_secret", "client_assertion").contains(name)
                    || value == null || value.length() > 1024 || value.chars().anyMatch(c -> c < 32 || c == 127)) {
                throw new IllegalArgumentException("Invalid authorization parameter");
            }
            query.put(name, value);
        });
        return discovery.authorizationEndpoint() + "?" + FormCodec.encode(query);
    }

    public String authorizationUrl(OidcLoginState loginState) {
        // Uses the two-argument form, so no nonce is sent for this login state.
        return authorizationUrl(loginState.pkce(), loginState.state());
    }

    public TokenResponse exchangeCode(String code, String codeVerifier) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", config.redirectUri());
        form.put("client_id", config.clientId());
        form.put("code_verifier", codeVerifier);
        // true makes id_token mandatory and access_token optional for the code grant.
        return tokenRequest(form, true);
    }

    public TokenResponse refreshTokens(String refreshToken) {
        // Requires 1 to 16384 visible ASCII characters (0x21 to 0x7E), so spaces, control
        // characters and empty strings are refused before any request.
        if (refreshToken == null || !refreshToken.matches("[\\x21-\\x7E]{1,16384}")) {
            throw new IllegalArgumentException("A bounded refresh token is required");
        }
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        form.put("client_id", config.clientId());
        return tokenRequest(form, false);
    }

    public TokenResponse exchangeToken(String subjectToken, ResourceTokenRequest request) {
        if (subjectToken == null || !subjectToken.matches("[\\x21-\\x7E]{1,16384}")) {
            throw new IllegalArgumentException("A bounded subject token is required");
        }
        Objects.requireNonNull(request, "request");
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        form.put("subject_token_type", "urn:ietf:params:oauth:token-type:access_token");
        form.put("requested_token_type", "urn:ietf:params:oauth:token-type:access_token");
        form.put("subject_token", subjectToken);
        form.put("client_id", config.clientId());
        form.put("resource", request.resource());
        // Sorting makes the scope string the same for equal sets regardless of iteration order,
        // e.g. {write, read} becomes "read write".
        form.put("scope", String.join(" ",
                request.scopes().stream().sorted().toList()));
        // The record constructor guarantees tenant and space are both set or both null, so
        // checking one is enough.
        if (request.identityTenantId() != null) {
            form.put("idp_target_tenant", request.identityTenantId());
            form.put("idp_target_space", request.identitySpaceId());
        }
        TokenResponse response = tokenRequest(form, false);
        // Splitting on whitespace and dropping empty pieces turns " b  a " into {a, b}; a blank
        // scope becomes an empty set, which can never equal the non-empty requested set.
        Set<String> actualScopes = Arrays.stream(response.scope().trim().split("\\s+"))
                .filter(scope -> !scope.isEmpty()).collect(Collectors.toUnmodifiableSet());
        // The response must carry token_type Bearer in the raw JSON; the defaulted tokenType is
        // not used here, so a missing token_type fails. It also needs an access token of 1 to
        // 12288 visible chars, a textual scope and the access-token issued_token_type. expires_in
        // must be an integer from 1 to 300 seconds, and the scopes must exactly equal those
        // requested. There must be no id_token and no refresh_token member at all.
        if (!"Bearer".equalsIgnoreCase(response.json().path("token_type").asText())
                || !response.accessToken().matches("[\\x21-\\x7E]{1,12288}")
                || !response.json().path("scope").isTextual()
                || !"urn:ietf:params:oauth:token-type:access_token".equals(
                response.json().path("issued_token_type").asText())
                || !response.json().path("expires_in").isIntegralNumber()
                || !response.json().path("expires_in").canConvertToLong()
                || response.expiresIn() < 1
                || response.expiresIn() > 300
                || !actualScopes.equals(request.scopes())
                || !response.idToken().isBlank()
                || response.json().has("refresh_token")) {
            throw new TokenValidationException("Invalid delegated resource token response");
        }
        return response;
    }

    public record ResourceTokenRequest(String resource, Set<String> scopes,
                                       String identityTenantId, String identitySpaceId) {
        /**
         * Shorthand for a request without target tenant and space.
         */
        public ResourceTokenRequest(String resource, Set<String> scopes) { this(resource, scopes, null, null); }

        public ResourceTokenRequest(String resource, Set<String> scopes,
                                    String identityTenantId, String identitySpaceId) {
            // Rules: resource non-blank, at most 2048 chars, with no spaces or control characters;
            // 1 to 32 scopes, each 1 to 200 visible ASCII chars excluding double quote and
            // backslash. Tenant and space are given together or not at all, each matching 1 to 200
            // letters, digits, underscores or hyphens.
            if (resource == null || resource.isBlank() || resource.length() > 2048
                    || resource.chars().anyMatch(c -> c <= 32 || c == 127) || scopes == null || scopes.isEmpty()
                    || scopes.size() > 32 || scopes.stream().anyMatch(s -> s == null
                    || !s.matches("[\\x21\\x23-\\x5B\\x5D-\\x7E]{1,200}"))
                    || ((identityTenantId == null) != (identitySpaceId == null))
                    || identityTenantId != null && (!identityTenantId.matches("[A-Za-z0-9_-]{1,200}")
                    || !identitySpaceId.matches("[A-Za-z0-9_-]{1,200}"))) {
                throw new IllegalArgumentException("Invalid resource token request");
            }
            // Set.copyOf yields an unmodifiable set, which exchangeToken compares with the
            // returned scopes.
            scopes = Set.copyOf(scopes);
            this.resource = resource;
            this.scopes = scopes;
            this.identityTenantId = identityTenantId;
            this.identitySpaceId = identitySpaceId;
        }
    }

    private TokenResponse tokenRequest(Map<String, Object> form, boolean requireIdToken) {
        try {
            // The strategy adds its credentials to this same form map. Any runtime failure,
            // including a TokenValidationException from assertion creation, is reported as a
            // retryable dependency outage.
            authentication.addToTokenRequest(form, config.clientId(), discovery.tokenEndpoint());
        } catch (RuntimeException failure) { throw new OidcDependencyUnavailableException(); }
        OidcHttp.Response response = OidcHttp.postForm(discovery.tokenEndpoint(), FormCodec.encode(form),
                "OIDC token exchange", transport);
        // Rate limiting and server errors count as retryable; every other non-2xx status is a
        // definite rejection carrying the status code.
        if (response.status() == 429 || response.status() >= 500) { throw new OidcDependencyUnavailableException(); }
        if (response.status() < 200 || response.status() >= 300) {
            throw new TokenValidationException("OIDC token exchange rejected (HTTP " + response.status() + ")");
        }
        JsonNode payload = readTokenResponse(response.body());
        // The code grant requires id_token and allows a missing access_token, while the other
        // grants do the reverse. A missing or blank token_type becomes Bearer, and a missing
        // expires_in becomes 0.
        return new TokenResponse(
                requireIdToken ? requiredText(payload, "id_token") : optionalText(payload, "id_token"),
                requireIdToken ? optionalText(payload, "access_token") : requiredText(payload, "access_token"),
                optionalText(payload, "token_type").isBlank() ? "Bearer" : optionalText(payload, "token_type"),
                payload.path("expires_in").asLong(0),
                optionalText(payload, "scope"), payload);
    }

    public String endSessionUrl(String postLogoutRedirectUri) {
        // An empty hint makes the two-argument form leave id_token_hint out.
        return endSessionUrl(postLogoutRedirectUri, "");
    }

    public String endSessionUrl(String postLogoutRedirectUri, String idTokenHint) {
        // Without an end-session endpoint the caller gets the post-logout URI back unchanged and
        // can redirect straight to it.
        if (discovery.endSessionEndpoint() == null || discovery.endSessionEndpoint().isBlank()) {
            return postLogoutRedirectUri;
        }
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("post_logout_redirect_uri", postLogoutRedirectUri);
        if (idTokenHint != null && !idTokenHint.isBlank()) {
            query.put("id_token_hint", idTokenHint);
        }
        return discovery.endSessionEndpoint() + "?" + FormCodec.encode(query);
    }

    public OidcTenantConfig config() { return config; }

    public OidcDiscoveryDocument discovery() { return discovery; }

    private static JsonNode readTokenResponse(String body) {
        try {
            // Null bodies and bodies over 262,144 characters are refused before parsing.
            if (body == null || body.length() > 262_144) {
                throw new IllegalArgumentException();
            }
            JsonNode result = JSON.readTree(body);
            // Arrays and scalars are refused; every failure becomes the same
            // TokenValidationException with no cause attached.
            if (result == null || !result.isObject()) {
                throw new IllegalArgumentException();
            }
            return result;
        } catch (Exception e) {
            throw new TokenValidationException("OIDC token response is not a JSON object");
        }
    }

    private static String requiredText(JsonNode node, String field) {
        String value = optionalText(node, field);
        // Blank text counts as missing.
        if (value.isBlank()) {
            throw new TokenValidationException("OIDC token response is missing " + field);
        }
        return value;
    }

    private static String optionalText(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Missing members and JSON null both give ""; any other node is converted with asText.
        return value.isMissingNode() || value.isNull() ? "" : value.asText("");
    }

    public record TokenResponse(String idToken, String accessToken, String tokenType, long expiresIn, String scope, JsonNode json) {
        /**
         * Redacted toString keeps tokens out of logs; the json component still holds the full
         * payload.
         */
        @Override public String toString() { return "TokenResponse[redacted]"; }
    }
}
