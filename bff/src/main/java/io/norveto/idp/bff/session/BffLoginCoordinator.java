/*
 * Wires one OIDC client, a JWKS validator and the model session store, and fixes a configuration
 * binding hash at construction. begin stores a versioned pending-login JSON (binding, PKCE
 * verifier, nonce, return path, redirect URI). It returns the store's cookie and an authorization
 * URL that carries the store-issued state. callback consumes that record, checks it against the
 * binding and provider response, exchanges the code and validates the ID token and nonce. It then
 * writes a version 2 session JSON and opens the session.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.annotation.JsonValue;

import io.norveto.idp.bff.session.api.SessionMutations;
import io.norveto.idp.client.JwksTokenValidator;
import io.norveto.idp.client.JwtClaims;
import io.norveto.idp.client.OidcClient;
import io.norveto.idp.client.OidcClientAuthentication;
import io.norveto.idp.client.OidcDiscoveryDocument;
import io.norveto.idp.client.OidcTenantConfig;
import io.norveto.idp.client.OidcTransport;
import io.norveto.idp.client.Pkce;
import io.norveto.idp.client.TokenValidationException;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.ModelCommitConflictException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Creates browser-login continuations and completes authorization-code exchange before opening a BFF session.
 *
 * <p>The browser receives a redirect handle and a separate pending callback capability. Verifier, nonce, callback
 * capability, return path, requested redirect URI, and IdP token material remain in server-side model state. A missing,
 * expired, replayed, malformed, foreign, or failed callback opens no session.
 */
public final class BffLoginCoordinator {
    private final OidcClient client;
    private final JwksTokenValidator validator;
    private final ModelBffSessionStore sessions;
    private final Duration loginLifetime;
    private final Duration sessionLifetime;
    private final Duration renewalWindow;
    /**
     * Base64url SHA-256 over eight issuer, client and endpoint settings, written into each pending
     * login and session; a pending login made under a different configuration fails the callback
     * check.
     */
    private final String binding;

    public BffLoginCoordinator(OidcTenantConfig config, OidcDiscoveryDocument metadata, OidcTransport transport,
                               OidcClientAuthentication authentication, Set<String> signingAlgorithms,
                               ModelBffSessionStore sessions, Duration loginLifetime,
                               Duration sessionLifetime) {
        this(config, metadata, transport, authentication, signingAlgorithms, sessions, loginLifetime,
                sessionLifetime, null);
    }

    public BffLoginCoordinator(OidcTenantConfig config, OidcDiscoveryDocument metadata, OidcTransport transport,
                               OidcClientAuthentication authentication, Set<String> signingAlgorithms,
                               ModelBffSessionStore sessions, Duration loginLifetime,
                               Duration sessionLifetime, Duration renewalWindow) {
        // A null window leaves sessions without renewal fields; a set window must pass bounded
        // against the session lifetime and be whole seconds, e.g. 90.5 seconds is refused.
        if (renewalWindow != null) {
            BffProtocolValues.bounded(renewalWindow, sessionLifetime);
            if (renewalWindow.getNano() != 0) throw new IllegalArgumentException("Renewal requires whole seconds");
        }
        this.renewalWindow = renewalWindow;
        // Rejects a config that holds a private JWK itself, or whose space-separated scope lacks
        // openid, e.g. "profile email".
        if (config.clientCredentials().privateJwk() != null
                || !Arrays.asList(config.scope().split(" +")).contains("openid"))
            throw new IllegalArgumentException("BFF requires openid scope and separate credential custody");
        BffProtocolValues.bounded(loginLifetime, Duration.ofMinutes(10));
        BffProtocolValues.bounded(sessionLifetime, Duration.ofHours(24));
        this.client = new OidcClient(config, metadata, transport, authentication);
        this.validator = new JwksTokenValidator(metadata, transport, signingAlgorithms);
        this.sessions = Objects.requireNonNull(sessions);
        this.loginLifetime = loginLifetime;
        this.sessionLifetime = sessionLifetime;
        // Values are serialized as one JSON array, so order and quoting fix the hash input; the 32
        // hash bytes encode to 43 characters.
        var input = BffProtocolValues.JSON.createArrayNode();
        for (String value : List.of(config.issuer(), config.clientId(), config.redirectUri(),
                config.resourceAudience(), config.scope(), metadata.authorizationEndpoint(), metadata.tokenEndpoint(),
                metadata.jwksUri())) input.add(value);
        this.binding = Base64.getUrlEncoder().withoutPadding().encodeToString(
                BffProtocolValues.hash("SHA-256", input.toString().getBytes(StandardCharsets.UTF_8)));
    }

    public LoginRedirect begin(String requestedReturnPath) {
        return begin(requestedReturnPath, client.config().redirectUri());
    }

    /// Begins login with an explicit absolute callback URI.
    public LoginRedirect begin(String requestedReturnPath, String redirectUri) {
        return begin(requestedReturnPath, redirectUri, Map.of());
    }

    /// Begins login with additional authorization request parameters.
    public LoginRedirect begin(String requestedReturnPath, String redirectUri, Map<String, String> parameters) {
        var callback = URI.create(redirectUri);
        if (redirectUri.length() > 4096 || callback.getHost() == null || callback.getUserInfo() != null
                || callback.getFragment() != null || callback.getPort() == 0 || callback.getPort() > 65535
                || !("https".equalsIgnoreCase(callback.getScheme()) || "http".equalsIgnoreCase(callback.getScheme())
                && (Set.of("localhost", "127.0.0.1", "[::1]").contains(callback.getHost().toLowerCase(Locale.ROOT))
                || callback.getHost().toLowerCase(Locale.ROOT).endsWith(".localhost"))))
            throw new IllegalArgumentException("An absolute HTTPS or local development callback is required");
        var pkce = Pkce.generate();
        // The callback capability doubles as the OIDC nonce; it is kept server-side and otherwise
        // sent only in the authorization URL.
        var callbackCapability = BrowserHandle.create();
        var login = BffProtocolValues.JSON.createObjectNode().put("version", 1).put("binding", binding)
                .put("verifier", pkce.verifier()).put("nonce", callbackCapability.reveal())
                .put("returnPath", BrowserSessionBoundary.returnPath(requestedReturnPath))
                .put("redirectUri", redirectUri);
        // try-with-resources closes the encoded pending-login secret once the store has taken it.
        try (var pending = BffProtocolValues.encode(login)) {
            var stored = sessions.beginLogin(pending, loginLifetime);
            return new LoginRedirect(stored.cookie(), stored.expiresAt(),
                    client.withRedirectUri(redirectUri)
                    .authorizationUrl(pkce, stored.callbackState().reveal(), callbackCapability.reveal(), parameters));
        }
    }

    /// Creates the session lifecycle coordinator sharing this client, validator, store and configuration binding.
    public BffSessionCoordinator sessionLifecycle() {
        return new BffSessionCoordinator(client, validator, sessions, binding);
    }

    /// Creates the logout coordinator for this client configuration.
    public BffLogoutCoordinator logoutLifecycle() {
        return new BffLogoutCoordinator(client.config(), validator, sessions, binding);
    }

    /**
     * Consumes a pending login and, only after the complete token-validation pipeline succeeds, opens an authenticated
     * server-side session.
     *
     * @param loginCookie pending-login capability issued by {@link #begin(String)}
     * @param callbackState OAuth `state` capability presented with the IdP callback
     * @param authorizationCode one-use authorization code from the callback
     * @param providerError provider-controlled error parameter; any present value rejects the callback
     * @param returnedIssuer optional RFC 9207 issuer; when absent, discovery must not advertise that support
     * @return browser-session cookie, CSRF capability, validated expiry, and server-selected return path
     * @throws BffLoginRejectedException for malformed, replayed, mismatched, expired, or otherwise invalid callbacks
     */
    public SessionOpened callback(BrowserHandle loginCookie, BrowserHandle callbackState, String authorizationCode,
                                  String providerError, String returnedIssuer) {
        // Both the pending-login cookie and the callback state are required.
        if (loginCookie == null || callbackState == null) throw new BffLoginRejectedException();
        // A missing pending login rejects the callback; the decoded secret is closed when the
        // block exits, including on rejection.
        try (SecretValue pending = sessions.consumeLogin(loginCookie, callbackState)
                .orElseThrow(BffLoginRejectedException::new)) {
            var login = BffProtocolValues.decode(pending);
            // A provider error, a code outside 1 to 4096 printable ASCII characters, an issuer
            // parameter unequal to the configured one, or no issuer while discovery advertises
            // support all reject before any token request.
            if (!login.path("version").isInt() || login.path("version").intValue() != 1
                    || !binding.equals(BffProtocolValues.text(login, "binding", 64)) || providerError != null
                    || authorizationCode == null || !authorizationCode.matches("[\\x21-\\x7E]{1,4096}")
                    || returnedIssuer != null && !client.config().issuer().equals(returnedIssuer)
                    || returnedIssuer == null && client.discovery().json()
                    .path("authorization_response_iss_parameter_supported").asBoolean())
                throw new BffLoginRejectedException();
            String verifier = BffProtocolValues.text(login, "verifier", 128);
            String expectedNonce = BffProtocolValues.text(login, "nonce", 43);
            // Verifier and nonce must each parse as a BrowserHandle, or the record is refused.
            if (BrowserHandle.parse(verifier).isEmpty() || BrowserHandle.parse(expectedNonce).isEmpty())
                throw new BffLoginRejectedException();
            // Records without redirectUri fall back to the configured callback; the code exchange
            // reuses the URI that the authorization request used.
            var redirectUri = login.has("redirectUri")
                    ? BffProtocolValues.text(login, "redirectUri", 4096) : client.config().redirectUri();
            var tokenResponse = client.withRedirectUri(redirectUri).exchangeCode(authorizationCode, verifier);
            var tokens = BffProtocolValues.tokens(tokenResponse.json(), true);
            String idToken = tokens.id();
            String accessToken = tokens.access();
            String refreshToken = tokens.refresh();
            Instant verificationTime = Norveto.currentTime();
            JwtClaims claims = validator.validate(new TokenValidationRequest(idToken, client.config().issuer(),
                    List.of(client.config().clientId()), "id", verificationTime, Duration.ofSeconds(30)));
            // The nonce must match, the token must be unexpired and the subject at most 2048
            // characters; several audiences require azp, and any azp must equal the client id.
            // E.g. aud [client, api] without azp is rejected.
            if (!BffProtocolValues.equal(expectedNonce, BffProtocolValues.text(claims.json(), "nonce", 43))
                    || !claims.expiresAt().isAfter(Norveto.currentTime()) || claims.subject().length() > 2048
                    || claims.audiences().size() > 1 && !claims.json().has("azp")
                    || claims.json().has("azp")
                    && !client.config().clientId().equals(BffProtocolValues.text(claims.json(), "azp", 2048)))
                throw new BffLoginRejectedException();
            String providerSession = BffProtocolValues.text(claims.json(), "sid", 2048);
            BffProtocolValues.verifyAccessHash(idToken, claims.json(), accessToken);
            // Access expiry is estimated as verification time plus the token-response lifetime,
            // e.g. 3600 s after a 12:00:00 check gives 13:00:00.
            Instant estimatedAccessExpiry = verificationTime.plusSeconds(tokens.lifetime());
            BrowserHandle csrf = BrowserHandle.create();
            var store = BffProtocolValues.JSON.createObjectNode().put("version", 2).put("binding", binding)
                    .put("issuer", claims.issuer()).put("client", client.config().clientId())
                    .put("subject", claims.subject()).put("sid", providerSession)
                    .put("csrf", csrf.reveal()).put("idToken", idToken)
                    .put("accessToken", accessToken).put("refreshToken", refreshToken)
                    .put("accessExpiresAt", estimatedAccessExpiry.getEpochSecond());
            // renewBefore is verification time plus the window, stored in epoch seconds alongside
            // the window length.
            if (renewalWindow != null) {
                store.put("renewalSeconds", renewalWindow.toSeconds())
                        .put("renewBefore", verificationTime.plus(renewalWindow).getEpochSecond());
            }
            var loginRecord = store.putObject("login").put("nonce", expectedNonce)
                    .put("iat", claims.issuedAt().getEpochSecond());
            var audience = loginRecord.putArray("aud");
            claims.audiences().forEach(audience::add);
            if (claims.json().has("azp"))
                loginRecord.put("azp", BffProtocolValues.text(claims.json(), "azp", 2048));
            if (claims.json().has("auth_time")) {
                Instant authenticatedAt = BffProtocolValues.time(claims.json(), "auth_time");
                // auth_time may lead iat by at most 30 seconds: iat 1000 with auth_time 1031 is
                // rejected, while 1030 passes.
                if (authenticatedAt.isAfter(claims.issuedAt().plusSeconds(30))) throw new BffLoginRejectedException();
                loginRecord.put("auth_time", authenticatedAt.getEpochSecond());
            }
            String storedReturnPath = BffProtocolValues.text(login, "returnPath", 2048);
            // Normalizing the stored path again must leave it unchanged, so a path that is not
            // already in normal form is refused.
            if (!storedReturnPath.equals(BrowserSessionBoundary.returnPath(storedReturnPath)))
                throw new BffLoginRejectedException();
            try (SecretValue session = BffProtocolValues.encode(store)) {
                var cookie = sessions.openSession(claims.issuer(),
                        client.config().clientId(), providerSession, session, sessionLifetime);
                // The reported expiry is computed here as verification time plus session lifetime,
                // not read back from the store.
                return new SessionOpened(cookie, csrf, verificationTime.plus(sessionLifetime), storedReturnPath);
            }
        } catch (TokenValidationException | SessionMutations.Unavailable
                 | ModelCommitConflictException exception) {
            // Validation, store and commit failures all end in the same rejection.
            throw new BffLoginRejectedException();
        }
    }

    /// Browser redirect to the identity provider; the cookie and authorization URL are capabilities.
    public record LoginRedirect(BrowserHandle cookie, Instant expiresAt, String authorizationUrl) {
        @Override
        @JsonValue
        public String toString() {
            return "LoginRedirect[redacted]";
        }
    }

    /// Browser credentials emitted after a validated callback has been converted into a server-held session.
    public record SessionOpened(BrowserHandle cookie, BrowserHandle csrf, Instant expiresAt, String returnPath) {
        /**
         * Same redaction as LoginRedirect, covering the session cookie and CSRF handle.
         */
        @Override
        @JsonValue
        public String toString() {
            return "SessionOpened[redacted]";
        }
    }

}
