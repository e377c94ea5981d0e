/*
 * Runs a Norveto application named shop against a local identity provider, which is started once
 * per class and whose issuer address also serves as the application's base URL. Each test
 * registers the integration with a map of defaults (that issuer, public-client token auth, key
 * ring a) plus its own overrides. The integration is cancelled after every test so that no routes
 * carry over. TestBrowser keeps cookies across HTTP calls, and the tests walk login, callback,
 * session, logout, back-channel logout, resource access, bearer tokens, sockets and key rings.
 * They check status codes, redirect targets, cookies and the session JSON.
 */
package io.norveto.idp.bff;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.bff.session.KeyRingSessionProtection;
import io.norveto.idp.client.FormCodec;
import io.norveto.idp.client.OidcClient;
import io.norveto.idp.client.OidcClientCredentials;
import io.norveto.idp.client.Pkce;
import io.norveto.idp.client.TestBrowser;
import io.norveto.idp.client.TestTokens;
import io.norveto.idp.testsupport.localstub.LocalIdp;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.WebSocketClient;
import io.norveto.sdk.tracking.handling.authentication.UnauthenticatedException;
import io.norveto.sdk.web.SocketSession;
import io.norveto.sdk.web.WebRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A Norveto application with the integration, signing in at the local identity provider program over HTTP. */
class BffIntegrationTest {
    static final String RING_A = ring("a");
    private static LocalIdp idp;
    private static Norveto shop;
    private static String base;
    private OidcIntegration integration;

    /**
     * Builds a one-key ring whose key is the kid letter repeated 32 times, which is the 32 bytes
     * that A256GCM needs, base64url-encoded without padding. ring("a") and ring("b") are therefore
     * different rings.
     */
    static String ring(String kid) {
        var key = Base64.getUrlEncoder().withoutPadding().encodeToString(kid.repeat(32).getBytes());
        return """
                {"activeKid":"%1$s","keys":[{"kid":"%1$s","kty":"oct","alg":"A256GCM","use":"enc","k":"%2$s"}]}"""
                .formatted(kid, key);
    }

    @BeforeAll
    static void start() throws Exception {
        idp = LocalIdp.start();
        base = idp.issuer;
        // The tests address this instance's routes under /auth/shop.
        shop = DefaultNorveto.builder().makeApplicationInstance(true)
                .build(WebSocketClient.newInstance(WebSocketClient.ClientConfig.builder().name("shop").build()));
    }

    @AfterAll
    static void stop() {
        shop.close();
        idp.close();
    }

    @AfterEach
    void cancel() {
        // Cancels whatever the last register call installed, including in tests that cancel
        // partway and register again.
        if (integration != null) {
            integration.cancel();
        }
    }

    private OidcIntegration register(String... overrides) {
        var properties = new HashMap<>(Map.of("norveto.auth.oidc.issuer", base,
                "norveto.auth.oidc.token-endpoint-auth-method", "none", "norveto.auth.session-key-ring", RING_A));
        // Overrides come in name and value pairs. A null value stays in the HashMap as null, which
        // properties::get reports as absent; this is how a test removes the key ring.
        for (int i = 0; i < overrides.length; i += 2) {
            properties.put(overrides[i], overrides[i + 1]);
        }
        // The field is set so that cancel runs after the test.
        return integration = OidcIntegration.register(shop, properties::get);
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElseThrow();
    }

    /** Signs in as alice through the login route; returns the provider's redirect back to the application. */
    private static String signIn(TestBrowser browser, String loginQuery) {
        // Three requests: begin the login (302), load the provider's page at its Location, and
        // post username=alice to that page's form target. The Location returned is the callback
        // URL, which is not followed here.
        var begin = browser.get(base + "/auth/shop/login" + loginQuery);
        assertEquals(302, begin.statusCode());
        var page = browser.get(location(begin));
        return location(browser.post(location(page), "username=alice"));
    }

    private static JsonNode session(TestBrowser browser) {
        var response = browser.get(base + "/auth/shop/session");
        // Null unless 200, so tests can assert that a session is gone.
        return response.statusCode() == 200 ? JsonUtils.readTree(response.body()) : null;
    }

    private static TestBrowser loggedIn() {
        var browser = new TestBrowser();
        // Following the callback must answer 302 and leaves the session cookie in the browser.
        assertEquals(302, browser.get(signIn(browser, "")).statusCode());
        return browser;
    }

    private static WebRequest request(String method, TestBrowser browser) {
        // Host matches the base authority the HTTP tests use. Each browser cookie goes into its
        // own Cookie header.
        var builder = WebRequest.builder().url("/app").method(method).header("Host", URI.create(base).getAuthority());
        browser.cookies().forEach((name, value) -> builder.header("Cookie", name + "=" + value));
        return builder.build();
    }

    @Test
    void registrationIsPerClientAndItsRoutesLiveUntilCancelled() {
        var first = register();
        // Registering again for the same client returns the same instance. Registering with
        // explicit capabilities on top of it throws IllegalStateException.
        assertSame(first, register());
        assertThrows(IllegalStateException.class, () -> OidcIntegration.register(shop, name -> null,
                new OidcIntegration.Capabilities(OidcClientCredentials.none(), new KeyRingSessionProtection(RING_A))));
        var browser = new TestBrowser();
        assertEquals(302, browser.get(base + "/auth/shop/login").statusCode());
        first.cancel();
        assertEquals(404, browser.get(base + "/auth/shop/login").statusCode());

        // With disabled set, the route answers 404 and a direct callback call throws
        // IllegalStateException.
        var disabled = register("norveto.auth.oidc.disabled", "true");
        assertEquals(404, browser.get(base + "/auth/shop/login").statusCode());
        assertThrows(IllegalStateException.class, () -> disabled.callback(request("GET", browser)));
    }

    @Test
    void loginBeginRedirectsToTheProviderWithAPendingLoginCookie() {
        register();
        var browser = new TestBrowser();
        // prompt=login is passed on to the provider, while an unknown parameter such as tenant is
        // refused with 400 further down.
        var begin = browser.get(base + "/auth/shop/login?returnTo=%2Forders&prompt=login");
        assertEquals(302, begin.statusCode());
        assertTrue(location(begin).startsWith(base + "/oauth2/auth?"));
        var query = TestBrowser.redirectQuery(begin);
        assertEquals(base + "/auth/shop/login", query.get("redirect_uri"));
        assertEquals("S256", query.get("code_challenge_method"));
        assertEquals("login", query.get("prompt"));
        assertEquals(1, browser.cookies().size());
        // The only cookie is the pending login, whose name ends in 64 hex digits.
        assertTrue(browser.cookies().keySet().iterator().next().matches("local-[a-z0-9]+-session-[0-9a-f]{64}"));
        assertEquals(400, browser.get(base + "/auth/shop/login?tenant=other").statusCode());
    }

    @Test
    void theCallbackOpensOneSessionAndKeepsTheReturnPath() {
        register();
        var browser = new TestBrowser();
        // returnTo is percent-encoded, so /orders?page=2 travels as one parameter and comes back
        // whole in the final Location.
        var callback = signIn(browser, "?returnTo=%2Forders%3Fpage%3D2");
        var opened = browser.get(callback);
        assertEquals(base + "/orders?page=2", location(opened));
        // Exactly one cookie remains because the callback set the session cookie and cleared the
        // pending-login cookie.
        assertEquals(1, browser.cookies().keySet().stream().filter(name -> name.startsWith("local-")).count());
        assertEquals("alice", session(browser).path("subject").asText());
        // A replay fails because the first callback cleared the pending-login cookie this browser
        // would need.
        assertEquals(400, browser.get(callback).statusCode());
        var stranger = new TestBrowser();
        // A 43-character state of A's names no pending login that this browser holds, so the
        // callback answers 400.
        assertEquals(400, stranger.get(signIn(stranger, "").replaceAll("state=[^&]+", "state=" + "A".repeat(43)))
                .statusCode());
    }

    @Test
    void anApplicationRoutedCallbackOpensTheSessionThroughTheIntegration() {
        // With a redirect URI of /app/callback the default callback no longer applies. The
        // application must call callback itself, here with the provider's query and all browser
        // cookies joined into one header.
        var own = register("norveto.auth.oidc.redirect-uri", "/app/callback");
        var browser = new TestBrowser();
        var callback = signIn(browser, "");
        assertTrue(callback.startsWith(base + "/app/callback?"));
        var request = WebRequest.builder().url(URI.create(callback).getRawPath() + "?" + URI.create(callback).getRawQuery())
                .header("Host", URI.create(base).getAuthority())
                .header("Cookie", String.join("; ", browser.cookies().entrySet().stream()
                        .map(cookie -> cookie.getKey() + "=" + cookie.getValue()).toList()))
                .build();
        var response = own.callback(request);
        assertEquals(302, response.getStatus());
        // No returnTo was given, so the return path is the root.
        assertEquals(base + "/", response.getHeader("Location"));
        // The first Set-Cookie is copied into a fresh browser to show that this cookie alone
        // carries the session.
        var cookie = response.getHeaders("Set-Cookie").getFirst().split(";")[0].split("=", 2);
        var withSession = new TestBrowser();
        withSession.cookies().put(cookie[0], cookie[1]);
        assertEquals("alice", session(withSession).path("subject").asText());
    }

    @Test
    void theSessionRouteAnswersTheIdentityAndRefreshesDueTokens() {
        // With a ten-second renewal window, the second read shows a new jti under the same sid:
        // the tokens changed but the provider session did not.
        register("norveto.auth.oidc.session-renewal-window", "PT10S");
        var browser = loggedIn();
        var response = browser.get(base + "/auth/shop/session");
        assertEquals("no-store", response.headers().firstValue("Cache-Control").orElseThrow());
        var first = JsonUtils.readTree(response.body());
        assertEquals(base, first.path("issuer").asText());
        // The CSRF value is 43 characters long.
        assertEquals(43, first.path("csrf").asText().length());
        var second = session(browser);
        assertNotEquals(first.path("claims").path("jti"), second.path("claims").path("jti"));
        assertEquals(first.path("claims").path("sid"), second.path("claims").path("sid"));
        assertEquals(401, new TestBrowser().get(base + "/auth/shop/session").statusCode());
    }

    @Test
    void localLogoutNeedsTheOriginAndCsrfValue() {
        register();
        var browser = loggedIn();
        var csrf = session(browser).path("csrf").asText();
        var logout = base + "/auth/shop/logout";
        // A random PKCE verifier serves as a wrong CSRF value, and the next call leaves out
        // Origin. Both are refused with 403 and the session survives.
        assertEquals(403, browser.post(logout, "", "Origin", base, "X-CSRF-Token", Pkce.generate().verifier())
                .statusCode());
        assertEquals(403, browser.post(logout, "", "X-CSRF-Token", csrf).statusCode());
        assertEquals("alice", session(browser).path("subject").asText());
        var done = browser.post(logout, "", "Origin", base, "X-CSRF-Token", csrf);
        assertEquals(200, done.statusCode());
        var provider = URI.create(JsonUtils.readTree(done.body()).path("logoutUrl").asText());
        // logoutUrl points at the provider's session logout and returns the browser to the
        // application root afterwards.
        assertEquals(base + "/oauth2/sessions/logout", provider.getScheme() + "://" + provider.getRawAuthority()
                                                      + provider.getPath());
        assertEquals(base + "/", FormCodec.decode(provider.getRawQuery()).get("post_logout_redirect_uri"));
        assertEquals(null, session(browser));
    }

    @Test
    void backchannelLogoutRevokesTheSessionTheTokenNames() throws Exception {
        var own = register();
        var browser = loggedIn();
        var sid = session(browser).path("claims").path("sid").asText();
        var now = Instant.now().getEpochSecond();
        // A logout token signed with the provider's key, typed logout+jwt, addressed to shop and
        // valid for 60 seconds, naming the session's sid and carrying the back-channel logout
        // event.
        var token = TestTokens.sign(idp.signingKey, Map.of("kid", "idp-key", "typ", "logout+jwt"), Map.of(
                "iss", base, "aud", "shop", "iat", now, "exp", now + 60, "jti", UUID.randomUUID().toString(),
                "sid", sid, "events", Map.of("http://schemas.openid.net/event/backchannel-logout", Map.of())));
        // A malformed token is refused with 400 and leaves the session in place.
        assertEquals(400, own.backchannelLogout(logoutRequest("not-a-token")).getStatus());
        assertEquals("alice", session(browser).path("subject").asText());
        assertEquals(200, own.backchannelLogout(logoutRequest(token)).getStatus());
        assertEquals(null, session(browser));
    }

    private static WebRequest logoutRequest(String token) {
        return WebRequest.post(base + "/backchannel").header("Host", URI.create(base).getAuthority())
                .payload(("logout_token=" + token).getBytes()).build();
    }

    @Test
    void resourceAccessExchangesTheSessionsAccessToken() {
        register();
        var browser = loggedIn();
        var target = new OidcClient.ResourceTokenRequest("https://api.example", Set.of("orders:read"));
        // The function receives the access; copy() gives the token bytes, which the local provider
        // issues as resource-token-of-alice. Without a session, withResourceAccess throws
        // UnauthenticatedException.
        var token = OidcIntegration.withResourceAccess(request("GET", browser), target,
                access -> access.subject() + " " + new String(access.accessToken().copy()));
        assertEquals("alice resource-token-of-alice", token);
        assertThrows(UnauthenticatedException.class, () -> OidcIntegration.withResourceAccess(
                request("GET", new TestBrowser()), target, access -> "never"));
    }

    @Test
    void theUserIsNamedBySessionOrByBearerAccessToken() {
        // The resource audience must be set, otherwise getUser never validates bearer tokens.
        register("norveto.auth.oidc.resource-audience", base + "/api");
        var browser = loggedIn();
        assertEquals("alice", OidcIntegration.requireIdentity(request("GET", browser)).subject());
        var users = OidcUserProvider.fromServiceLoader();
        // The browser has a session, so the identity comes from it and not from a token.
        assertEquals(base, users.getUser(request("GET", browser)).orElseThrow().issuer());

        var client = new TestBrowser();
        var pkce = Pkce.generate();
        var redirect = "http://localhost:9999/cb";
        // Gets a bearer token for bob through the provider's authorization-code flow with PKCE for
        // a separate public client, without going through the application.
        var page = client.get(base + "/oauth2/auth?" + FormCodec.encode(Map.of("client_id", "api-client",
                "redirect_uri", redirect, "response_type", "code", "state", "s", "code_challenge", pkce.challenge(),
                "code_challenge_method", "S256")));
        var code = TestBrowser.redirectQuery(client.post(location(page), "username=bob"))
                .get("code");
        var access = JsonUtils.readTree(client.post(base + "/oauth2/token", FormCodec.encode(Map.of("grant_type",
                "authorization_code", "code", code, "client_id", "api-client", "redirect_uri", redirect,
                "code_verifier", pkce.verifier()))).body()).path("access_token").asText();
        assertEquals("bob", users.getUser(WebRequest.get("/api").header("Host", URI.create(base).getAuthority())
                .header("Authorization", "Bearer " + access).build()).orElseThrow().subject());
        // Appending a character makes validation fail, so no user is named.
        assertTrue(users.getUser(WebRequest.get("/api").header("Host", URI.create(base).getAuthority())
                .header("Authorization", "Bearer " + access + "x").build()).isEmpty());
        // The client browser holds only provider cookies and no application session, so
        // requireIdentity throws even though bob signed in at the provider.
        assertThrows(UnauthenticatedException.class, () -> OidcIntegration.requireIdentity(request("GET", client)));
    }

    @Test
    void aProtectedSocketPassesMessagesOnlyWhileTheSessionLives() {
        register();
        var browser = loggedIn();
        var sent = new ArrayList<Object>();
        // The stub records each message so the test can see what passed the check.
        var socket = OidcIntegration.protectSocket(new SocketSession() {
            @Override
            public String sessionId() {
                return "socket-1";
            }

            @Override
            public void sendMessage(Object value) {
                sent.add(value);
            }

            @Override
            public void close() {
            }
        }, request("WS_OPEN", browser));
        socket.sendMessage("hello");
        assertEquals(List.of("hello"), sent);
        var csrf = session(browser).path("csrf").asText();
        // Logging out ends the session. The next send then throws and records nothing.
        browser.post(base + "/auth/shop/logout", "", "Origin", base, "X-CSRF-Token", csrf);
        assertThrows(UnauthenticatedException.class, () -> socket.sendMessage("after logout"));
        assertEquals(List.of("hello"), sent);
    }

    @Test
    void sessionsAreSealedUnderTheConfiguredKeys() throws Exception {
        var keyFile = Files.createTempFile("session", ".jwks");
        Files.writeString(keyFile, ring("f"));
        // The ring property is removed so that the keys come from the file.
        register("norveto.auth.session-key-ring", null, "norveto.auth.session-key-file", keyFile.toString());
        var sealedByFile = loggedIn();
        assertEquals("alice", session(sealedByFile).path("subject").asText());
        integration.cancel();

        register("norveto.auth.session-key-ring", ring("b"));
        // A session sealed under ring f cannot be read under ring b, so it reads as absent, while
        // a new login works.
        assertEquals(null, session(sealedByFile));
        assertEquals("alice", session(loggedIn()).path("subject").asText());
        integration.cancel();

        // With encryption disabled and no ring configured, login and session still work.
        register("norveto.auth.session-encryption-enabled", "false", "norveto.auth.session-key-ring", null);
        assertEquals("alice", session(loggedIn()).path("subject").asText());
        Files.delete(keyFile);
    }
}
