/*
 * Runs an in-process OpenID Connect provider that serves discovery, JWKS, authorize, login, token,
 * userinfo and logout endpoints, and checks the tokens it issues. Every instance and static entry
 * point delegates to one lazily built State, shared through a volatile static field and replaced
 * only by reset or close. A typical flow runs authorize, then the login page and form post, then
 * token exchange, refresh and logout. A signed login-request cookie carries the pending
 * authorization between authorize and login. Authorization codes, identity sessions and refresh
 * tokens sit in expiring in-memory stores inside State. Tokens are RS256 JWTs signed with a
 * configured or generated RSA key.
 */
package io.norveto.idp.testsupport.localstub;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.common.caching.AdaptiveObjectCache;
import io.norveto.common.caching.Cache;
import io.norveto.common.caching.MemoryPressureController;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.client.FormCodec;
import io.norveto.idp.client.JwtClaims;
import io.norveto.idp.client.Pkce;
import io.norveto.idp.client.TokenValidationException;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.tracking.handling.authentication.NoUserRequired;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.Path;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The handler path prefix comes from the same property that State reads to check request paths,
 * and it defaults to empty.
 */
@NoUserRequired
@Path("${norveto.auth.stub.base-path:}")
public class NorvetoIdpStub implements AutoCloseable {
    /**
     * These defaults apply only when the matching application property is absent.
     */
    private static final String DEFAULT_APP_BASE_URL = "http://localhost:8080";
    private static final String DEFAULT_CLIENT_ID = "local-auth-app";
    private static final String DEFAULT_TENANT_ID = "local-auth";
    private static final String DEFAULT_SCOPE = "openid profile email";
    private static final String STUB_BASE_PATH_PROPERTY = "norveto.auth.stub.base-path";
    /**
     * Loaded once when the class initializes, so a missing resource fails class loading rather
     * than the first login request.
     */
    private static final String LOGIN_PAGE = loadLoginPage();
    /**
     * Volatile so the unlocked first read in state() sees a fully built State, and so a null
     * written by reset is seen by other threads.
     */
    private static volatile State sharedState;

    /**
     * Creating any instance forces the shared State to exist, so all instances see the same key,
     * issuer and stores.
     */
    public NorvetoIdpStub() {
        state();
    }

    /**
     * Reads the field without creating State, so it stays empty until something else has built the
     * shared state.
     */
    public static Optional<String> currentIssuer() {
        State state = sharedState;
        return state == null ? Optional.empty() : Optional.of(state.issuer());
    }

    /**
     * Static entry for token checks, which builds the shared State on first use like any instance
     * method.
     */
    static JwtClaims validateLocalToken(TokenValidationRequest request) {
        return state().verifyToken(request);
    }

    /**
     * Locks the same class monitor as state(), so no State is created while the old one is being
     * closed. The next call builds a fresh State that re-reads properties and, without a
     * configured JWK, has a new key, so earlier tokens no longer verify.
     */
    public static synchronized void reset() {
        if (sharedState != null) {
            sharedState.close();
            sharedState = null;
        }
    }

    public String appBaseUrl() {
        return state().appBaseUrl();
    }

    public String issuer() {
        return state().issuer();
    }

    public String clientId() {
        return state().clientId();
    }

    public String redirectUri() {
        return state().redirectUri();
    }

    public String resourceAudience() {
        return state().resourceAudience();
    }

    public String tenantId() {
        return state().tenantId();
    }

    public String scope() {
        return state().scope();
    }

    /**
     * Drops codes, sessions and refresh tokens but keeps the signing key, so issued access and id
     * tokens still verify until they expire.
     */
    public void clear() {
        state().clear();
    }

    /**
     * Closing any one instance resets the state shared by all instances.
     */
    @Override
    public void close() {
        reset();
    }

    public JwtClaims verifyToken(TokenValidationRequest request) {
        return state().verifyToken(request);
    }

    /**
     * Each handler is registered under relative and absolute-URL forms; State then answers 404
     * unless the request path equals the configured base path plus the endpoint.
     */
    @HandleGet({
            "/.well-known/openid-configuration",
            "http://localhost:8080/.well-known/openid-configuration",
            "http://localhost:8080/{idpPath}/.well-known/openid-configuration",
            "/.well-known/oauth-authorization-server",
            "http://localhost:8080/.well-known/oauth-authorization-server",
            "http://localhost:8080/{idpPath}/.well-known/oauth-authorization-server"
    })
    WebResponse openidConfiguration(WebRequest request) {
        return state().discoveryResponse(request);
    }

    @HandleGet({
            "/.well-known/jwks.json",
            "http://localhost:8080/.well-known/jwks.json",
            "http://localhost:8080/{idpPath}/.well-known/jwks.json"
    })
    WebResponse jwks(WebRequest request) {
        return state().jwksResponse(request);
    }

    /**
     * Skips the path check that the request-taking overload applies, so it always returns the key
     * set.
     */
    WebResponse jwks() {
        return state().jwksResponse();
    }

    @HandleGet({
            "/oauth2/auth",
            "http://localhost:8080/oauth2/auth",
            "http://localhost:8080/{idpPath}/oauth2/auth"
    })
    WebResponse authorize(WebRequest request) {
        return state().authorize(request);
    }

    @HandleGet({
            "/login",
            "http://localhost:8080/login",
            "http://localhost:8080/{idpPath}/login"
    })
    WebResponse loginPage(WebRequest request) {
        return state().loginPage(request);
    }

    @HandlePost({
            "/login",
            "http://localhost:8080/login",
            "http://localhost:8080/{idpPath}/login"
    })
    WebResponse login(WebRequest request) {
        return state().login(request);
    }

    @HandlePost({
            "/oauth2/token",
            "http://localhost:8080/oauth2/token",
            "http://localhost:8080/{idpPath}/oauth2/token"
    })
    WebResponse token(WebRequest request) {
        return state().token(request);
    }

    @HandleGet({
            "/userinfo",
            "http://localhost:8080/userinfo",
            "http://localhost:8080/{idpPath}/userinfo"
    })
    WebResponse userInfo(WebRequest request) {
        return state().userInfo(request);
    }

    @HandleGet({
            "/oauth2/sessions/logout",
            "http://localhost:8080/oauth2/sessions/logout",
            "http://localhost:8080/{idpPath}/oauth2/sessions/logout"
    })
    WebResponse logout(WebRequest request) {
        return state().logout(request);
    }

    /**
     * Double-checked locking: the fast path reads the volatile field once, and only a missing
     * State takes the class lock and is built at most once.
     */
    private static State state() {
        State state = sharedState;
        if (state != null) {
            return state;
        }
        synchronized (NorvetoIdpStub.class) {
            if (sharedState == null) {
                sharedState = new State();
            }
            return sharedState;
        }
    }

    private static String property(String name, String fallback) {
        return ApplicationProperties.getProperty(name, fallback);
    }

    /**
     * Trailing slashes are stripped so endpoint paths can be appended with a single slash.
     */
    private static String configuredAppBaseUrl() {
        return normalizedUrl(property("norveto.auth.external-base-url", DEFAULT_APP_BASE_URL));
    }

    /**
     * An unset property yields an empty prefix.
     */
    private static String configuredBasePath() {
        return normalizedPathPrefix(ApplicationProperties.getProperty(STUB_BASE_PATH_PROPERTY));
    }

    /**
     * An explicit issuer property wins; otherwise the issuer is the app base URL plus the base
     * path, for example a base path of "idp/" gives the base URL followed by "/idp".
     */
    private static String configuredIssuer() {
        String issuer = ApplicationProperties.getProperty("norveto.auth.oidc.issuer");
        if (issuer != null) {
            return normalizedUrl(issuer);
        }
        return normalizedUrl(configuredAppBaseUrl() + configuredBasePath());
    }

    /**
     * Removes any run of trailing slashes, so "a//" becomes "a".
     */
    private static String normalizedUrl(String value) {
        return value.replaceAll("/+$", "");
    }

    /**
     * Null, blank or "/" all mean no prefix; otherwise the value is trimmed, loses trailing
     * slashes and gains a leading one, so " idp/ " becomes "/idp".
     */
    private static String normalizedPathPrefix(String path) {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return "";
        }
        String normalized = path.trim().replaceAll("/+$", "");
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }

    /**
     * Read from the classpath as UTF-8.
     */
    private static String loadLoginPage() {
        try (InputStream input = NorvetoIdpStub.class.getResourceAsStream("/local-stub-idp/login.html")) {
            if (input == null) {
                throw new IllegalStateException("Local IDP stub login page is missing");
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not load local IDP stub login page", e);
        }
    }

    /**
     * One instance holds the resolved configuration, the signing key and three expiring stores,
     * and is shared by every endpoint until closed.
     */
    private static class State implements AutoCloseable {
    /**
     * JWT segments use URL-safe base64 without padding, and this encoder is used for both JWT
     * parts and JWK integers.
     */
    private static final Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder base64UrlDecoder = Base64.getUrlDecoder();
    private static final SecureRandom random = new SecureRandom();
    /**
     * Codes live 5 minutes and the login-request cookie 10 minutes; sessions and refresh tokens
     * last 8 hours, issued tokens 1 hour.
     */
    private static final Duration AUTH_CODE_TTL = Duration.ofMinutes(5);
    private static final Duration LOGIN_TTL = Duration.ofMinutes(10);
    private static final Duration IDP_SESSION_TTL = Duration.ofHours(8);
    private static final Duration TOKEN_TTL = Duration.ofHours(1);
    private static final String LOGIN_REQUEST_COOKIE = "fz_local_stub_login_request";
    private static final String LOGIN_REQUEST_AUDIENCE = "norveto-local-idp-login";
    private static final String IDP_SESSION_COOKIE = "fz_local_stub_idp_session";
    /**
     * Capacity given to each expiring store's cache.
     */
    private static final int MAX_LOCAL_STATE_ENTRIES = 10_000;
    /**
     * Every issued token carries this claim set to true.
     */
    private static final String STUB_CLAIM = "https://norveto.io/claims/idp_stub";

    private final String appBaseUrl;
    private final String issuer;
    private final String internalBasePath;
    private final String cookiePath;
    private final String clientId;
    private final String redirectUri;
    private final String resourceAudience;
    private final String tenantId;
    private final String scope;
    private final KeyPair signingKey;
    private final String keyId;

    private final ExpiringState<AuthorizationCode> authorizationCodes = new ExpiringState<>(AUTH_CODE_TTL);
    private final ExpiringState<LocalIdentity> idpSessions = new ExpiringState<>(IDP_SESSION_TTL);
    /**
     * Refresh tokens share the session lifetime, and refresh also requires the session to still be
     * present.
     */
    private final ExpiringState<RefreshGrant> refreshTokens = new ExpiringState<>(IDP_SESSION_TTL);
    /**
     * Guarded by the synchronized close so the stores are closed only once.
     */
    private boolean closed;

    /**
     * Order matters: appBaseUrl must be set before the redirect and audience defaults derive from
     * it, and issuer before cookiePath is taken from its path.
     */
    State() {
        this.appBaseUrl = configuredAppBaseUrl();
        this.issuer = configuredIssuer();
        this.internalBasePath = configuredBasePath();
        String issuerPath = URI.create(issuer).getRawPath();
        // Cookies are scoped to the issuer's path: an issuer with no path gives "/", one ending in
        // "/idp" gives "/idp".
        this.cookiePath = issuerPath == null || issuerPath.isBlank() ? "/" : issuerPath;
        this.clientId = property("norveto.auth.oidc.client-id", DEFAULT_CLIENT_ID);
        this.redirectUri = property("norveto.auth.oidc.redirect-uri", appBaseUrl + "/app/callback");
        this.resourceAudience = property("norveto.auth.oidc.resource-audience", appBaseUrl + "/api");
        this.tenantId = property("norveto.auth.oidc.tenant-id", DEFAULT_TENANT_ID);
        this.scope = property("norveto.auth.oidc.scope", DEFAULT_SCOPE);
        // Without a configured JWK a fresh key pair (and key id) is generated per state instance
        String signingPrivateJwk = property("norveto.auth.stub.signing-private-jwk", "");
        // A configured JWK is parsed twice, once for the key and once for its kid.
        this.signingKey = signingPrivateJwk.isBlank() ? generateSigningKey() : signingKey(signingPrivateJwk);
        this.keyId = signingPrivateJwk.isBlank() ? UUID.randomUUID().toString() : signingKeyId(signingPrivateJwk);
    }

    String appBaseUrl() {
        return appBaseUrl;
    }

    String issuer() {
        return issuer;
    }

    String clientId() {
        return clientId;
    }

    String redirectUri() {
        return redirectUri;
    }

    String resourceAudience() {
        return resourceAudience;
    }

    String tenantId() {
        return tenantId;
    }

    String scope() {
        return scope;
    }

    /**
     * Empties the stores only; configuration and key stay.
     */
    void clear() {
        authorizationCodes.clear();
        idpSessions.clear();
        refreshTokens.clear();
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        clear();
        authorizationCodes.close();
        idpSessions.close();
        refreshTokens.close();
    }

    /**
     * Checks run in a fixed order: shape, header algorithm and kid, signature, then issuer,
     * tenant, token use, audience, time window and subject. Claims are trusted only after the
     * signature passes. Issuer and tenant are compared with this state's own values.
     */
    JwtClaims verifyToken(TokenValidationRequest request) {
        String token = request.token();
        // String.split drops trailing empty strings, so a token ending in "." yields two parts and
        // is rejected.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new TokenValidationException("Expected a signed JWT");
        }

        JsonNode header = decodeJson(parts[0]);
        JsonNode claims = decodeJson(parts[1]);
        // Only tokens naming this state's key id pass, so tokens from an earlier key are refused
        // before any signature work.
        if (!"RS256".equals(header.path("alg").asText()) || !keyId.equals(header.path("kid").asText())) {
            throw new TokenValidationException("Unknown local stub IDP signing key");
        }
        assertSignature(parts);

        if (!issuer.equals(claims.path("iss").asText())) {
            throw new TokenValidationException("Token issuer does not match local stub IDP");
        }
        if (!tenantId.equals(claims.path("tenant_id").asText())) {
            throw new TokenValidationException("Token tenant does not match local stub IDP");
        }
        String tokenUse = claims.path("token_use").asText("");
        // A blank expected token use turns this check off.
        if (!request.expectedTokenUse().isBlank() && !request.expectedTokenUse().equals(tokenUse)) {
            throw new TokenValidationException("Token use does not match");
        }
        assertAudience(claims.path("aud"), request.audiences());
        assertValidity(claims, request);

        String subject = claims.path("sub").asText("");
        if (subject.isBlank()) {
            throw new TokenValidationException("Token subject is missing");
        }
        // The name falls back to the subject, and a missing or zero iat, nbf or exp becomes null.
        return new JwtClaims(
                claims.path("iss").asText(),
                subject,
                audiences(claims.path("aud")),
                instant(claims, "iat"),
                instant(claims, "nbf"),
                instant(claims, "exp"),
                tokenUse,
                claims.path("tenant_id").asText(""),
                claims.path("name").asText(subject),
                claims.path("email").asText(""),
                claims);
    }

    /**
     * Both discovery paths return the same document.
     */
    WebResponse discoveryResponse(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/.well-known/openid-configuration",
                                  "/.well-known/oauth-authorization-server")) {
            return notFound();
        }
        return jsonResponse(200, discoveryDocument());
    }

    WebResponse jwksResponse(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/.well-known/jwks.json")) {
            return notFound();
        }
        return jwksResponse();
    }

    WebResponse jwksResponse() {
        return jsonResponse(200, jwks());
    }

    /**
     * The query is parsed and validated first. With a live session cookie the caller is sent
     * straight back with a code. Otherwise it goes to the login page, and a signed cookie carries
     * the request there. Any runtime failure becomes a 400 invalid_request carrying the exception
     * message.
     */
    WebResponse authorize(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/oauth2/auth")) {
            return notFound();
        }
        try {
            AuthorizationRequest request = authorizationRequest(URI.create(webRequest.getPath()));
            // An absent cookie becomes an empty session id, which is looked up like any other id.
            String sessionId = webRequest.getCookie(IDP_SESSION_COOKIE).map(HttpCookie::getValue).orElse("");
            Optional<AuthorizationRedirect> existingSession = authorizeExistingSession(request, sessionId);
            return existingSession
                    .map(redirect -> redirectResponse(redirect.location()))
                    .orElseGet(() -> redirectResponse(loginPageLocation(), loginRequestCookie(request)));
        } catch (RuntimeException e) {
            return invalidRequest(e);
        }
    }

    WebResponse loginPage(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/login")) {
            return notFound();
        }
        return textResponse(200, LOGIN_PAGE, "text/html; charset=utf-8");
    }

    /**
     * Needs the login-request cookie set by authorize. Any non-blank username is accepted. The
     * response sets a new session cookie and expires the login-request cookie in the same
     * redirect.
     */
    WebResponse login(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/login")) {
            return notFound();
        }
        try {
            Map<String, String> form = FormCodec.decode(requestBody(webRequest));
            AuthorizationRedirect redirect = finishLogin(loginAuthorizationRequest(webRequest), form.get("username"));
            return redirectResponse(
                    redirect.location(),
                    idpSessionCookie(redirect.identity()),
                    clearCookie(LOGIN_REQUEST_COOKIE, cookiePath));
        } catch (RuntimeException e) {
            return invalidRequest(e);
        }
    }

    /**
     * A grant_type of refresh_token goes to refresh; every other value, including none, goes to
     * code exchange, which accepts only authorization_code.
     */
    WebResponse token(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/oauth2/token")) {
            return notFound();
        }
        try {
            Map<String, String> form = FormCodec.decode(requestBody(webRequest));
            TokenResponse response;
            if ("refresh_token".equals(form.get("grant_type"))) {
                response = refresh(form.get("client_id"), form.get("refresh_token"));
            } else {
                response = exchangeCode(new TokenRequest(
                        form.get("grant_type"),
                        form.get("code"),
                        form.get("redirect_uri"),
                        form.get("client_id"),
                        form.get("code_verifier")));
            }
            return jsonResponse(200, Map.of(
                    "id_token", response.idToken(),
                    "access_token", response.accessToken(),
                    "refresh_token", response.refreshToken(),
                    "token_type", response.tokenType(),
                    "expires_in", response.expiresIn(),
                    "scope", response.scope()));
        } catch (RuntimeException e) {
            return invalidRequest(e);
        }
    }

    /**
     * The bearer token must be a valid access token for the resource audience with 60 seconds of
     * clock leeway. Any failure, including a missing header, gives 401 invalid_token.
     */
    WebResponse userInfo(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/userinfo")) {
            return notFound();
        }
        String authorization = webRequest.getHeader("Authorization");
        try {
            String token = bearerToken(authorization);
            JwtClaims claims = verifyToken(new TokenValidationRequest(
                    token, issuer, List.of(resourceAudience), "access", Norveto.currentTime(), Duration.ofSeconds(60)));
            return jsonResponse(200, Map.of(
                    "sub", claims.subject(),
                    "name", claims.name(),
                    "email", claims.email(),
                    "tenant_id", claims.tenantId()));
        } catch (RuntimeException e) {
            return jsonResponse(401, Map.of("error", "invalid_token"));
        }
    }

    /**
     * Removing the session also stops later refreshes of tokens tied to it, because refresh
     * requires a live session. A redirect that is not an absolute http(s) URL falls back to the
     * app root.
     */
    WebResponse logout(WebRequest webRequest) {
        if (!isConfiguredEndpoint(webRequest, "/oauth2/sessions/logout")) {
            return notFound();
        }
        String redirect = query(URI.create(webRequest.getPath())).get("post_logout_redirect_uri");
        webRequest.getCookie(IDP_SESSION_COOKIE)
                .map(HttpCookie::getValue)
                .ifPresent(idpSessions::remove);
        return redirectResponse(safePostLogoutRedirect(redirect), clearCookie(IDP_SESSION_COOKIE, cookiePath));
    }

    /**
     * A LinkedHashMap keeps the fields in insertion order in the JSON. All endpoint URLs derive
     * from the issuer, so they include the base path.
     */
    private Map<String, Object> discoveryDocument() {
        Map<String, Object> discovery = new LinkedHashMap<>();
        discovery.put("issuer", issuer);
        discovery.put("authorization_endpoint", issuer + "/oauth2/auth");
        discovery.put("token_endpoint", issuer + "/oauth2/token");
        discovery.put("jwks_uri", issuer + "/.well-known/jwks.json");
        discovery.put("userinfo_endpoint", issuer + "/userinfo");
        discovery.put("end_session_endpoint", issuer + "/oauth2/sessions/logout");
        discovery.put("response_types_supported", List.of("code"));
        discovery.put("grant_types_supported", List.of("authorization_code", "refresh_token"));
        discovery.put("subject_types_supported", List.of("public"));
        discovery.put("id_token_signing_alg_values_supported", List.of("RS256"));
        discovery.put("scopes_supported", List.of("openid", "profile", "email", "offline_access"));
        discovery.put("token_endpoint_auth_methods_supported", List.of("none"));
        discovery.put("code_challenge_methods_supported", List.of("S256"));
        discovery.put("tenant_id", tenantId);
        return discovery;
    }

    /**
     * Publishes only the public modulus and exponent of the single signing key under its kid.
     */
    private Map<String, Object> jwks() {
        RSAPublicKey publicKey = (RSAPublicKey) signingKey.getPublic();
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("kty", "RSA");
        key.put("use", "sig");
        key.put("kid", keyId);
        key.put("alg", "RS256");
        key.put("n", encodeUnsigned(publicKey.getModulus()));
        key.put("e", encodeUnsigned(publicKey.getPublicExponent()));
        return Map.of("keys", List.of(key));
    }

    /**
     * Validates the request again, then issues a code only when the session id maps to a live
     * identity.
     */
    private Optional<AuthorizationRedirect> authorizeExistingSession(AuthorizationRequest request, String sessionId) {
        validateAuthorizationRequestForTenant(request);
        return Optional.ofNullable(idpSessions.get(sessionId))
                .map(identity -> createAuthorizationRedirect(request, identity));
    }

    /**
     * Each login creates a new identity with a fresh session id, even for a username seen before.
     */
    private AuthorizationRedirect finishLogin(AuthorizationRequest request, String username) {
        LocalIdentity identity = LocalIdentity.fromUsername(username);
        return createAuthorizationRedirect(request, identity);
    }

    /**
     * The code is stored for 5 minutes along with everything the token exchange must match later.
     * A redirect that already has a query, such as /cb?x=1, gets "&code=…&state=…" appended;
     * otherwise "?" starts the query.
     */
    private AuthorizationRedirect createAuthorizationRedirect(AuthorizationRequest request, LocalIdentity identity) {
        String code = randomToken();
        authorizationCodes.put(code, new AuthorizationCode(
                request.clientId(), request.redirectUri(), request.scope(), request.codeChallenge(), request.nonce(),
                identity));
        String separator = request.redirectUri().contains("?") ? "&" : "?";
        return new AuthorizationRedirect(request.redirectUri() + separator
                + FormCodec.encode(Map.of("code", code, "state", request.state())), identity);
    }

    /**
     * The code is removed before the client and redirect checks, so a code works once even when
     * the later checks fail.
     */
    private TokenResponse exchangeCode(TokenRequest request) {
        if (!"authorization_code".equals(request.grantType())) {
            throw new IllegalArgumentException("Only authorization_code is supported");
        }
        assertClientId(request);
        AuthorizationCode code = Optional.ofNullable(removeAuthorizationCode(request.code()))
                .orElseThrow(() -> new IllegalArgumentException("Authorization code is invalid or expired"));
        if (!code.clientId().equals(request.clientId()) || !code.redirectUri().equals(request.redirectUri())) {
            throw new IllegalArgumentException("Authorization code client or redirect uri mismatch");
        }
        assertPkce(code, request.codeVerifier());
        // The refresh grant copies the code's client, scope, nonce and identity, so refreshed
        // tokens keep the same claims.
        return issueTokens(new RefreshGrant(code.clientId(), code.scope(), code.nonce(), code.identity()));
    }

    /**
     * Synchronized so two concurrent refreshes with one token cannot both pass the lookup before
     * it is removed. The grant must match the client and its session must still exist; on success
     * the old token is dropped and a new one issued.
     */
    private synchronized TokenResponse refresh(String clientId, String token) {
        RefreshGrant grant = token == null ? null : refreshTokens.get(token);
        if (grant == null || !grant.clientId().equals(clientId)
            || idpSessions.get(grant.identity().sessionId()) == null) {
            throw new IllegalArgumentException("Refresh token is invalid or expired");
        }
        refreshTokens.remove(token);
        return issueTokens(grant);
    }

    /**
     * The id token's audience is the client id and carries the nonce. The access token's audience
     * is the resource audience and has no nonce. A blank scope falls back to the configured scope
     * in both the claims and the response.
     */
    private TokenResponse issueTokens(RefreshGrant grant) {
        String refreshToken = randomToken();
        refreshTokens.put(refreshToken, grant);
        String idToken = signToken(grant.identity(), grant.clientId(), grant.scope(), "id", grant.nonce());
        String accessToken = signToken(grant.identity(), resourceAudience, grant.scope(), "access", null);
        String grantedScope = grant.scope() == null || grant.scope().isBlank() ? this.scope : grant.scope();
        return new TokenResponse(idToken, accessToken, refreshToken, "Bearer", TOKEN_TTL.toSeconds(), grantedScope);
    }

    private void assertClientId(TokenRequest request) {
        if (request.clientId() == null || request.clientId().isBlank()) {
            throw new IllegalArgumentException("client_id is required");
        }
    }

    /**
     * Times are epoch seconds, with nbf equal to iat; with now at 1000, exp is 4600 for the
     * one-hour lifetime.
     */
    private String signToken(LocalIdentity identity, String audience, String scope, String tokenUse, String nonce) {
        Instant now = Norveto.currentTime();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        claims.put("sub", identity.subject());
        claims.put("aud", audience);
        claims.put("iat", now.getEpochSecond());
        claims.put("nbf", now.getEpochSecond());
        claims.put("exp", now.plus(TOKEN_TTL).getEpochSecond());
        // auth_time comes from the identity's login time, so tokens issued on refresh keep the
        // original time.
        claims.put("auth_time", identity.authenticatedAt().getEpochSecond());
        claims.put("sid", identity.sessionId());
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("scope", scope == null || scope.isBlank() ? this.scope : scope);
        claims.put("token_use", tokenUse);
        if (nonce != null && !nonce.isBlank()) {
            claims.put("nonce", nonce);
        }
        claims.put("tenant_id", tenantId);
        claims.put("name", identity.username());
        claims.put("preferred_username", identity.username());
        claims.put("email", identity.email());
        claims.put("acr", "urn:norveto:idp:stub");
        claims.put(STUB_CLAIM, true);
        return signJwt(claims);
    }

    /**
     * The signature covers the base64url header and payload joined by "."; the header's kid is
     * what verification later checks.
     */
    private String signJwt(Map<String, Object> claims) {
        try {
            String header = encodeJson(Map.of("alg", "RS256", "typ", "JWT", "kid", keyId));
            String payload = encodeJson(claims);
            String signingInput = header + "." + payload;
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(signingInput.getBytes(StandardCharsets.UTF_8));
            return signingInput + "." + base64Url.encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException("Could not sign local stub IDP token", e);
        }
    }

    /**
     * Validation failures pass through unchanged, and any other error, such as malformed base64 in
     * the signature part, is wrapped as a TokenValidationException.
     */
    private void assertSignature(String[] parts) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(signingKey.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(base64UrlDecoder.decode(parts[2]))) {
                throw new TokenValidationException("Invalid local stub IDP token signature");
            }
        } catch (TokenValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenValidationException("Could not verify local stub IDP token", e);
        }
    }

    /**
     * Combines the static field checks with the redirect URI shape check.
     */
    private void validateAuthorizationRequestForTenant(AuthorizationRequest request) {
        validateAuthorizationRequest(request);
        validateRedirectUri(request.redirectUri());
    }

    /**
     * Reads raw query parameters; a missing one becomes null and fails validation unless it is
     * scope or nonce.
     */
    private AuthorizationRequest authorizationRequest(URI uri) {
        Map<String, String> query = query(uri);
        AuthorizationRequest request = new AuthorizationRequest(
                query.get("client_id"),
                query.get("redirect_uri"),
                query.get("response_type"),
                query.get("scope"),
                query.get("state"),
                query.get("code_challenge"),
                query.get("code_challenge_method"),
                query.get("nonce"));
        validateAuthorizationRequestForTenant(request);
        return request;
    }

    private void validateRedirectUri(String redirectUri) {
        if (!allowsWebRedirectUri(redirectUri)) {
            throw new IllegalArgumentException("Redirect uri must be an absolute http(s) URL without user info or fragments");
        }
    }

    /**
     * Checks stop at the first failure: client_id, redirect_uri, response type code, state, code
     * challenge, then method S256.
     */
    private static void validateAuthorizationRequest(AuthorizationRequest request) {
        if (request.clientId() == null || request.clientId().isBlank()) {
            throw new IllegalArgumentException("client_id is required");
        }
        if (request.redirectUri() == null || request.redirectUri().isBlank()) {
            throw new IllegalArgumentException("redirect_uri is required");
        }
        if (!"code".equals(request.responseType())) {
            throw new IllegalArgumentException("Only authorization code flow is supported");
        }
        if (request.state() == null || request.state().isBlank()) {
            throw new IllegalArgumentException("State is required");
        }
        if (request.codeChallenge() == null || request.codeChallenge().isBlank()) {
            throw new IllegalArgumentException("PKCE code challenge is required");
        }
        if (!"S256".equals(request.codeChallengeMethod())) {
            throw new IllegalArgumentException("Only PKCE S256 is supported");
        }
    }

    /**
     * The stored challenge must equal Pkce.challenge of the verifier sent at token exchange.
     */
    private void assertPkce(AuthorizationCode code, String verifier) {
        if (verifier == null || verifier.isBlank()) {
            throw new IllegalArgumentException("PKCE code verifier is required");
        }
        if (!code.codeChallenge().equals(Pkce.challenge(verifier))) {
            throw new IllegalArgumentException("PKCE verification failed");
        }
    }

    /**
     * Stores the identity under its session id as a side effect, so the session exists once this
     * cookie header is built.
     */
    private String idpSessionCookie(LocalIdentity identity) {
        String sessionId = identity.sessionId();
        idpSessions.put(sessionId, identity);
        return cookieValue(IDP_SESSION_COOKIE, sessionId, IDP_SESSION_TTL, cookiePath);
    }

    private String safePostLogoutRedirect(String redirect) {
        return allowsWebRedirectUri(redirect) ? redirect : appBaseUrl + "/";
    }

    /**
     * The tenant id goes in the login page query.
     */
    private String loginPageLocation() {
        return issuer + "/login?" + FormCodec.encode(Map.of("tenant_id", tenantId));
    }

    private String encodeJson(Object value) {
        return base64Url.encodeToString(JsonUtils.asBytes(value));
    }

    // The pending authorization request travels as a short-lived signed JWT in a cookie
    private String loginRequestCookie(AuthorizationRequest request) {
        Instant now = Norveto.currentTime();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        claims.put("aud", LOGIN_REQUEST_AUDIENCE);
        claims.put("iat", now.getEpochSecond());
        claims.put("nbf", now.getEpochSecond());
        claims.put("exp", now.plus(LOGIN_TTL).getEpochSecond());
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("token_use", "login_request");
        claims.put("tenant_id", tenantId);
        claims.put("client_id", request.clientId());
        claims.put("redirect_uri", request.redirectUri());
        claims.put("response_type", request.responseType());
        claims.put("scope", request.scope());
        claims.put("state", request.state());
        claims.put("code_challenge", request.codeChallenge());
        claims.put("code_challenge_method", request.codeChallengeMethod());
        // The nonce claim is left out when the request had none, so the login step reads it back
        // as null.
        if (request.nonce() != null) {
            claims.put("nonce", request.nonce());
        }
        return cookieValue(LOGIN_REQUEST_COOKIE, signJwt(claims), LOGIN_TTL, cookiePath);
    }

    /**
     * Repeats the token checks of verifyToken for the cookie JWT but expects the login audience
     * and token use. It then rebuilds the request and validates it again, so a cookie whose fields
     * fail validation is refused. A missing cookie reports the login request as expired.
     */
    private AuthorizationRequest loginAuthorizationRequest(WebRequest request) {
        String token = request.getCookie(LOGIN_REQUEST_COOKIE)
                .map(HttpCookie::getValue)
                .orElseThrow(() -> new IllegalArgumentException("The local login request expired"));
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new TokenValidationException("Expected a signed local login request");
        }

        JsonNode header = decodeJson(parts[0]);
        JsonNode claims = decodeJson(parts[1]);
        if (!"RS256".equals(header.path("alg").asText()) || !keyId.equals(header.path("kid").asText())) {
            throw new TokenValidationException("Unknown local login request signing key");
        }
        assertSignature(parts);
        if (!issuer.equals(claims.path("iss").asText())) {
            throw new TokenValidationException("Local login request issuer does not match");
        }
        if (!tenantId.equals(claims.path("tenant_id").asText())) {
            throw new TokenValidationException("Local login request tenant does not match");
        }
        if (!"login_request".equals(claims.path("token_use").asText(""))) {
            throw new TokenValidationException("Local login request token use does not match");
        }

        assertAudience(claims.path("aud"), List.of(LOGIN_REQUEST_AUDIENCE));
        // Only the time and leeway in this request are read, allowing 60 seconds of clock skew.
        assertValidity(claims, new TokenValidationRequest(
                token, issuer, List.of(LOGIN_REQUEST_AUDIENCE), "login_request", Norveto.currentTime(),
                Duration.ofSeconds(60)));

        // Required fields are trimmed; scope and nonce may come back null.
        AuthorizationRequest authorizationRequest = new AuthorizationRequest(
                requireText(claims.path("client_id").asText(""), "client_id"),
                requireText(claims.path("redirect_uri").asText(""), "redirect_uri"),
                requireText(claims.path("response_type").asText(""), "response_type"),
                nullableText(claims, "scope"),
                requireText(claims.path("state").asText(""), "state"),
                requireText(claims.path("code_challenge").asText(""), "code_challenge"),
                requireText(claims.path("code_challenge_method").asText(""), "code_challenge_method"),
                claims.path("nonce").asText(null));
        validateAuthorizationRequestForTenant(authorizationRequest);
        return authorizationRequest;
    }

    private AuthorizationCode removeAuthorizationCode(String code) {
        return code == null ? null : authorizationCodes.remove(code);
    }

    /**
     * Passes when any audience in the token is among the expected ones, so ["a","b"] against ["b"]
     * passes. A missing aud becomes [""] and fails.
     */
    private static void assertAudience(JsonNode audienceClaim, List<String> expectedAudiences) {
        if (audiences(audienceClaim).stream().anyMatch(expectedAudiences::contains)) {
            return;
        }
        throw new TokenValidationException("Token audience does not match");
    }

    private static List<String> audiences(JsonNode audienceClaim) {
        if (audienceClaim.isArray()) {
            return texts(audienceClaim);
        }
        return List.of(audienceClaim.asText(""));
    }

    /**
     * With now at 1000 and 60 seconds leeway, exp 940 is expired, exp 941 passes, and nbf 1061 is
     * not yet valid. A missing exp reads as 0 and always counts as expired.
     */
    private static void assertValidity(JsonNode claims, TokenValidationRequest request) {
        long now = request.now().getEpochSecond();
        long leeway = request.leeway().toSeconds();
        long expiresAt = claims.path("exp").asLong(0);
        long notBefore = claims.path("nbf").asLong(0);
        if (expiresAt <= now - leeway) {
            throw new TokenValidationException("Token has expired");
        }
        if (notBefore > now + leeway) {
            throw new TokenValidationException("Token is not valid yet");
        }
    }

    /**
     * Zero or absent values map to null.
     */
    private static Instant instant(JsonNode claims, String field) {
        long epochSecond = claims.path(field).asLong(0);
        return epochSecond == 0 ? null : Instant.ofEpochSecond(epochSecond);
    }

    private static List<String> texts(JsonNode array) {
        List<String> values = new ArrayList<>();
        array.elements().forEachRemaining(value -> values.add(value.asText()));
        return values;
    }

    /**
     * Max-Age=0 expires the cookie; the path must match the one used when the cookie was set.
     */
    private static String clearCookie(String name, String path) {
        return "%s=; Path=%s; Max-Age=0; HttpOnly; SameSite=Lax".formatted(name, path);
    }

    /**
     * The value is form-encoded; the lifetimes give Max-Age 28800 for sessions and 600 for login
     * requests.
     */
    private static String cookieValue(String name, String value, Duration maxAge, String path) {
        return "%s=%s; Path=%s; Max-Age=%d; HttpOnly; SameSite=Lax".formatted(
                name, FormCodec.encode(value), path, maxAge.toSeconds());
    }

    /**
     * The scheme match ignores case over the 7 characters "Bearer ", and surrounding whitespace is
     * trimmed from the token.
     */
    private static String bearerToken(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new IllegalArgumentException("Bearer token is required");
        }
        return authorization.substring(7).trim();
    }

    /**
     * Byte payloads are read as UTF-8, other objects through toString, and no payload as an empty
     * body.
     */
    private static String requestBody(WebRequest request) {
        Object payload = request.getPayload();
        if (payload instanceof byte[] bytes) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return payload == null ? "" : payload.toString();
    }

    /**
     * Passes the raw, still-encoded query to FormCodec for decoding.
     */
    private static Map<String, String> query(URI uri) {
        return FormCodec.decode(uri.getRawQuery());
    }

    // Handlers are registered on several paths; only the one under the configured base path is served
    private boolean isConfiguredEndpoint(WebRequest request, String... endpointPaths) {
        String path = requestPath(request);
        for (String endpointPath : endpointPaths) {
            // With no base path, "/login" matches exactly; with "/idp" only "/idp/login" matches.
            if (path.equals(internalBasePath + endpointPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses only the decoded path, so a scheme, host or query in the request path does not affect
     * the match.
     */
    private static String requestPath(WebRequest request) {
        return URI.create(request.getPath()).getPath();
    }

    /**
     * Each cookie becomes its own Set-Cookie header, and no-store keeps codes in the Location from
     * being cached.
     */
    private static WebResponse redirectResponse(String location, String... cookies) {
        WebResponse.Builder builder = WebResponse.builder()
                .status(302)
                .contentType("text/plain; charset=utf-8")
                .payload("Redirecting")
                .header("Location", location)
                .header("Cache-Control", "no-store");
        for (String cookie : cookies) {
            builder.header("Set-Cookie", cookie);
        }
        return builder.build();
    }

    private static WebResponse jsonResponse(int status, Object payload) {
        return WebResponse.builder()
                .status(status)
                .contentType("application/json")
                .payload(JsonUtils.valueToTree(payload))
                .header("Cache-Control", "no-store")
                .build();
    }

    /**
     * The exception message becomes the error description shown to the client.
     */
    private static WebResponse invalidRequest(RuntimeException e) {
        return jsonResponse(400, Map.of("error", "invalid_request", "error_description", e.getMessage()));
    }

    private static WebResponse notFound() {
        return textResponse(404, "Not Found", "text/plain; charset=utf-8");
    }

    private static WebResponse textResponse(int status, String payload, String contentType) {
        return WebResponse.builder()
                .status(status)
                .contentType(contentType)
                .payload(payload)
                .header("Cache-Control", "no-store")
                .build();
    }

    /**
     * Any decoding or parsing error is reported as a TokenValidationException.
     */
    private static JsonNode decodeJson(String value) {
        try {
            return JsonUtils.readTree(base64UrlDecoder.decode(value));
        } catch (Exception e) {
            throw new TokenValidationException("JWT part is not valid JSON", e);
        }
    }

    private static JsonNode readJson(String value, String message) {
        try {
            return JsonUtils.readTree(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(message, e);
        }
    }

    /**
     * Only n, e and d are read, and the public and private keys are built from the same modulus.
     * Any failure to build them is reported as an invalid RSA key.
     */
    private static KeyPair signingKey(String privateJwk) {
        JsonNode key = readJson(privateJwk, "Signing private JWK is not valid JSON");
        try {
            BigInteger modulus = unsignedInteger(key.path("n").asText(""), "n");
            BigInteger publicExponent = unsignedInteger(key.path("e").asText(""), "e");
            BigInteger privateExponent = unsignedInteger(key.path("d").asText(""), "d");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
            RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
            return new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("Signing private JWK contains an invalid RSA key", e);
        }
    }

    /**
     * A JWK without a kid falls back to a fixed key id.
     */
    private static String signingKeyId(String privateJwk) {
        return readJson(privateJwk, "Signing private JWK is not valid JSON").path("kid").asText("local-stub-signing-key");
    }

    // JWK integers are unsigned, so the sign byte added by BigInteger is dropped
    private static String encodeUnsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // For example the bytes 0x00 0xC1 become 0xC1; a lone zero byte is kept.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            bytes = trimmed;
        }
        return base64Url.encodeToString(bytes);
    }

    /**
     * Signum 1 reads the decoded bytes as a positive number whatever the high bit.
     */
    private static BigInteger unsignedInteger(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("RSA key is missing " + field);
        }
        return new BigInteger(1, base64UrlDecoder.decode(value));
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value.trim();
    }

    /**
     * A missing, null or blank value all give null.
     */
    private static String nullableText(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        String text = value.asText("");
        return text.isBlank() ? null : text;
    }

    /**
     * Generates a 2048-bit RSA pair from the shared SecureRandom.
     */
    private static KeyPair generateSigningKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("Could not generate local stub IDP signing key", e);
        }
    }

    /**
     * 32 random bytes give a 64-character lowercase hex string, used for codes, refresh tokens and
     * session ids.
     */
    private static String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * A malformed value makes URI.create throw, which is reported here as not allowed.
     */
    private static boolean allowsWebRedirectUri(String value) {
        try {
            return value != null && !value.isBlank() && allowsWebRedirectUri(URI.create(value));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A relative path such as /home is refused as not absolute, as are other schemes, a missing
     * host, user info or any #fragment.
     */
    private static boolean allowsWebRedirectUri(URI uri) {
        String scheme = uri.getScheme();
        return uri.isAbsolute()
               && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
               && uri.getHost() != null
               && uri.getUserInfo() == null
               && uri.getFragment() == null;
    }

    // Bounded in-memory map whose entries stop being returned once their ttl has passed
    private static final class ExpiringState<T> implements AutoCloseable {
        /**
         * Each store has its own cache, sized by the shared entry limit.
         */
        private final Cache entries = new AdaptiveObjectCache(MAX_LOCAL_STATE_ENTRIES, MemoryPressureController.none());
        private final Duration ttl;

        private ExpiringState(Duration ttl) {
            this.ttl = ttl;
        }

        synchronized void put(String key, T value) {
            // The expiry is fixed when the entry is stored, so replacing a key restarts its
            // lifetime.
            entries.put(key, new Entry<>(value, Norveto.currentTime().plus(ttl)));
        }

        @SuppressWarnings("unchecked")
        synchronized T get(String key) {
            Entry<T> entry = (Entry<T>) entries.get(key);
            if (entry == null) {
                return null;
            }
            if (!entry.expiresAt().isAfter(Norveto.currentTime())) {
                entries.remove(key);
                return null;
            }
            return entry.value();
        }

        @SuppressWarnings("unchecked")
        synchronized T remove(String key) {
            Entry<T> entry = (Entry<T>) entries.remove(key);
            return entry == null || !entry.expiresAt().isAfter(Norveto.currentTime()) ? null : entry.value();
        }

        void clear() {
            entries.clear();
        }

        @Override
        public void close() {
            entries.close();
        }

        private record Entry<T>(T value, Instant expiresAt) {}
    }
}

private record AuthorizationRequest(String clientId, String redirectUri, String responseType, String scope,
                                    String state, String codeChallenge, String codeChallengeMethod, String nonce) {}

private record TokenRequest(String grantType, String code, String redirectUri, String clientId, String codeVerifier) {}

private record TokenResponse(String idToken, String accessToken, String refreshToken, String tokenType,
                             long expiresIn, String scope) {}

private record AuthorizationRedirect(String location, LocalIdentity identity) {}

/**
 * The identity doubles as the session record kept in idpSessions.
 */
private record LocalIdentity(String username, String email, String sessionId, Instant authenticatedAt) {
    /**
     * The username is trimmed and must not be blank. It is used as the email only when it contains
     * "@", otherwise the email is empty. Each call draws a new session id and records the current
     * time as the login time.
     */
    private static LocalIdentity fromUsername(String username) {
        String value = State.requireText(username, "username");
        return new LocalIdentity(value, value.contains("@") ? value : "", State.randomToken(), Norveto.currentTime());
    }

    /**
     * The subject is the username itself, so the same username always gives the same sub.
     */
    private String subject() {
        return username;
    }
}

/**
 * Carries all that issueTokens needs to mint tokens again on refresh.
 */
private record RefreshGrant(String clientId, String scope, String nonce, LocalIdentity identity) {}

/**
 * Holds what token exchange must match: client, redirect URI and PKCE challenge, plus the scope,
 * nonce and identity to issue.
 */
private record AuthorizationCode(String clientId, String redirectUri, String scope, String codeChallenge, String nonce,
                                 LocalIdentity identity) {}
}
