/*
 * Starts one NorvetoIdpStubApp for the whole class on a free port, with the issuer set through
 * system properties, and drives it with TestBrowser as both browser and token client. Helpers
 * build authorize URLs, sign in as alice through the login form, and post token requests,
 * returning null for any non-200 reply. The tests cover discovery and JWKS, the IdP session
 * skipping the login page, required PKCE and state, single-use codes, refresh rotation, userinfo,
 * logout and the service-loaded TokenValidator. The tests share the running stub, but each uses
 * its own browser, so cookies do not carry over from one test to another.
 */
package io.norveto.idp.testsupport.localstub;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.client.FormCodec;
import io.norveto.idp.client.Pkce;
import io.norveto.idp.client.TestBrowser;
import io.norveto.idp.client.TokenValidationException;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.idp.client.TokenValidator;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the running program over HTTP through the proxy. */
class NorvetoIdpStubAppTest {
    private static final String CLIENT_REDIRECT = "http://localhost:9999/cb";
    private static String issuer;
    private static NorvetoIdpStubApp app;

    @BeforeAll
    static void start() {
        int port = TestBrowser.freePort();
        issuer = "http://localhost:" + port;
        // Both properties are set before start so they are in place when the stub comes up.
        System.setProperty("norveto.proxy.port", String.valueOf(port));
        System.setProperty("norveto.auth.external-base-url", issuer);
        app = NorvetoIdpStubApp.start();
    }

    @AfterAll
    static void stop() {
        // Closes the stub before the properties are cleared, so later test classes start without
        // them.
        app.close();
        System.clearProperty("norveto.proxy.port");
        System.clearProperty("norveto.auth.external-base-url");
    }

    static String authorizeUrl(String base, Pkce pkce, String state, String method, String... without) {
        // Copied into a HashMap because Map.of is immutable and the names listed in without are
        // removed. For example, without "state" yields a request that has no state parameter.
        var query = new HashMap<>(Map.of("client_id", "web", "redirect_uri", CLIENT_REDIRECT, "response_type", "code",
                "scope", "openid", "state", state, "code_challenge", pkce.challenge(), "code_challenge_method", method));
        query.keySet().removeAll(List.of(without));
        return base + "/oauth2/auth?" + FormCodec.encode(query);
    }

    /** Signs in as alice and returns the code the client receives. */
    static String signIn(TestBrowser browser, Pkce pkce) {
        var toLogin = browser.get(authorizeUrl(issuer, pkce, "st-1", "S256"));
        assertEquals(302, toLogin.statusCode());
        // The first authorize redirect must set the login request cookie, which TestBrowser then
        // sends with the form post.
        assertTrue(browser.cookies().containsKey("fz_local_stub_login_request"));
        var page = browser.get(toLogin.headers().firstValue("Location").orElseThrow());
        assertTrue(page.body().contains("name=\"username\""));
        // Posts to the login page's own URI, including any query it carries.
        var back = browser.post(page.uri().toString(), "username=alice");
        assertEquals(302, back.statusCode());
        assertEquals("st-1", TestBrowser.redirectQuery(back).get("state"));
        return TestBrowser.redirectQuery(back).get("code");
    }

    static JsonNode token(TestBrowser browser, String form) {
        var response = browser.post(issuer + "/oauth2/token", form);
        // Returns null for any non-200 reply, so tests express a rejection as assertEquals(null,
        // ...).
        return response.statusCode() == 200 ? JsonUtils.readTree(response.body()) : null;
    }

    static String codeForm(String code, Pkce pkce) {
        // Map.of gives no defined order, so the field order in the encoded form is not fixed.
        return FormCodec.encode(Map.of("grant_type", "authorization_code", "code", code, "client_id", "web",
                "redirect_uri", CLIENT_REDIRECT, "code_verifier", pkce.verifier()));
    }

    @Test
    void discoveryAndKeysAreServedAtTheIssuer() {
        var browser = new TestBrowser();
        var discovery = JsonUtils.readTree(browser.get(issuer + "/.well-known/openid-configuration").body());
        assertEquals(issuer, discovery.path("issuer").asText());
        assertEquals(issuer + "/oauth2/token", discovery.path("token_endpoint").asText());
        assertEquals(200, browser.get(issuer + "/.well-known/oauth-authorization-server").statusCode());
        // Keys are fetched from the jwks_uri named in discovery, not from a hard-coded path.
        var keys = JsonUtils.readTree(browser.get(discovery.path("jwks_uri").asText()).body()).path("keys");
        assertEquals("RS256", keys.path(0).path("alg").asText());
    }

    @Test
    void browserSignInRedirectsBackAndTheIdpSessionSkipsTheLoginPage() {
        var browser = new TestBrowser();
        var pkce = Pkce.generate();
        assertFalse(signIn(browser, pkce).isBlank());
        assertTrue(browser.cookies().containsKey("fz_local_stub_idp_session"));
        // The same browser now holds the IdP session cookie, so authorize redirects straight to
        // the client with a new code and no login page.
        var again = browser.get(authorizeUrl(issuer, pkce, "st-2", "S256"));
        assertTrue(again.headers().firstValue("Location").orElseThrow().startsWith(CLIENT_REDIRECT + "?"));
        assertEquals("st-2", TestBrowser.redirectQuery(again).get("state"));
        assertFalse(TestBrowser.redirectQuery(again).get("code").isBlank());

        // The plain PKCE method, a missing state and a missing code_challenge are each refused
        // with 400.
        assertEquals(400, browser.get(authorizeUrl(issuer, pkce, "st-3", "plain")).statusCode());
        assertEquals(400, browser.get(authorizeUrl(issuer, pkce, "st-3", "S256", "state")).statusCode());
        assertEquals(400, browser.get(authorizeUrl(issuer, pkce, "st-3", "S256", "code_challenge")).statusCode());
    }

    @Test
    void codesNeedTheirVerifierOnceAndRefreshTokensRotate() {
        var browser = new TestBrowser();
        var pkce = Pkce.generate();
        var wasted = signIn(browser, pkce);
        // A wrong verifier is refused, and the code is spent by that attempt: the right verifier
        // fails on the next try.
        assertEquals(null, token(browser, codeForm(wasted, Pkce.generate())));
        assertEquals(null, token(browser, codeForm(wasted, pkce)));

        // A fresh code comes from the still-open IdP session without going through the login form.
        var code = TestBrowser.redirectQuery(browser.get(authorizeUrl(issuer, pkce, "st-2", "S256"))).get("code");
        var tokens = token(browser, codeForm(code, pkce));
        assertEquals("Bearer", tokens.path("token_type").asText());
        // A code is single use even after a successful exchange.
        assertEquals(null, token(browser, codeForm(code, pkce)));

        var refresh = "grant_type=refresh_token&client_id=web&refresh_token=";
        // Each refresh returns a new refresh token, and the old one stops working.
        var rotated = token(browser, refresh + tokens.path("refresh_token").asText());
        assertNotEquals(tokens.path("refresh_token").asText(), rotated.path("refresh_token").asText());
        assertEquals(null, token(browser, refresh + tokens.path("refresh_token").asText()));
    }

    @Test
    void userInfoNeedsTheBearerAccessToken() {
        var browser = new TestBrowser();
        var pkce = Pkce.generate();
        var access = token(browser, codeForm(signIn(browser, pkce), pkce)).path("access_token").asText();
        var info = browser.get(issuer + "/userinfo", "Authorization", "Bearer " + access);
        assertEquals("alice", JsonUtils.readTree(info.body()).path("sub").asText());
        // Without the Authorization header, userinfo answers 401.
        assertEquals(401, browser.get(issuer + "/userinfo").statusCode());
    }

    @Test
    void logoutEndsTheIdpSession() {
        var browser = new TestBrowser();
        var pkce = Pkce.generate();
        signIn(browser, pkce);
        var logout = browser.get(issuer + "/oauth2/sessions/logout?post_logout_redirect_uri=http%3A%2F%2Flocalhost%3A9999%2Fbye");
        assertEquals("http://localhost:9999/bye", logout.headers().firstValue("Location").orElseThrow());
        // The session cookie is gone, which in TestBrowser only happens when the stub sends it
        // back with Max-Age=0.
        assertFalse(browser.cookies().containsKey("fz_local_stub_idp_session"));
        var again = browser.get(authorizeUrl(issuer, pkce, "st-4", "S256"));
        // With no IdP session left, authorize sends the browser back to the login page.
        assertTrue(again.headers().firstValue("Location").orElseThrow().startsWith(issuer + "/login"));
    }

    @Test
    void theServiceLoadedValidatorAcceptsOnlyThisIssuersTokensForItsAudience() {
        var browser = new TestBrowser();
        var pkce = Pkce.generate();
        var access = token(browser, codeForm(signIn(browser, pkce), pkce)).path("access_token").asText();
        // Takes the first TokenValidator registered through ServiceLoader on the test class path.
        var validator = ServiceLoader.load(TokenValidator.class).findFirst().orElseThrow();
        // The request uses audience issuer plus /api and token type access, is checked at the
        // current instant, and passes a zero Duration.
        var request = new TokenValidationRequest(access, issuer, List.of(issuer + "/api"), "access", Instant.now(),
                Duration.ZERO);
        assertTrue(validator.supports(request));
        assertEquals("alice", validator.validate(request).subject());
        // supports is false for another issuer, even with the same token.
        assertFalse(validator.supports(new TokenValidationRequest(access, "http://localhost:1", List.of(issuer + "/api"),
                "access", Instant.now(), Duration.ZERO)));
        // A wrong audience, and then token type id instead of access, each make the stub's own
        // verifyToken throw.
        assertThrows(TokenValidationException.class, () -> app.stub().verifyToken(new TokenValidationRequest(access,
                issuer, List.of("other"), "access", Instant.now(), Duration.ZERO)));
        assertThrows(TokenValidationException.class, () -> app.stub().verifyToken(new TokenValidationRequest(access,
                issuer, List.of(issuer + "/api"), "id", Instant.now(), Duration.ZERO)));
    }
}
