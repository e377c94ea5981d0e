/*
 * Tests OidcClient against lambda transports that check each outgoing request and answer with a
 * canned response, so no network is used. CONFIG is a public client, and DISCOVERY puts every
 * endpoint under ISSUER. The tests cover the authorization URL, the code exchange with a
 * private-key JWT assertion, refresh, token exchange, and the end-session URL, including which
 * responses count as invalid and which as an unavailable dependency.
 */
package io.norveto.idp.client;

import io.norveto.common.serialization.JsonUtils;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OidcClientTest {
    private static final String ISSUER = "https://idp.example";
    private static final OidcTenantConfig CONFIG = new OidcTenantConfig(ISSUER, "app", "https://app.example/cb",
            "https://api.example", "openid profile");
    /**
     * Its end-session endpoint is ISSUER + "/logout"; discovery("") builds a document without one.
     */
    private static final OidcDiscoveryDocument DISCOVERY = discovery(ISSUER + "/logout");

    private static OidcDiscoveryDocument discovery(String endSession) {
        return new OidcDiscoveryDocument(ISSUER, ISSUER + "/authorize", ISSUER + "/token", ISSUER + "/jwks", "",
                endSession, JsonUtils.readTree(OidcDiscoveryTest.document(ISSUER)));
    }

    private static OidcClient client(OidcTransport transport) {
        // Uses no client credentials, so requests carry no client assertion.
        return new OidcClient(CONFIG, DISCOVERY, transport, OidcClientCredentials.none());
    }

    @Test
    void authorizationUrlCarriesPkceStateNonceAndExtraParameters() throws Exception {
        var pkce = Pkce.generate();
        // Building the URL sends nothing, so a transport that returns null is enough.
        var url = URI.create(client(request -> null).authorizationUrl(pkce, "state-1", "nonce-1",
                Map.of("prompt", "login")));
        var query = FormCodec.decode(url.getRawQuery());
        // Recomputes the S256 challenge independently, so the check does not depend on
        // Pkce.challenge.
        var expected = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(pkce.verifier().getBytes(StandardCharsets.US_ASCII)));
        assertEquals("/authorize", url.getPath());
        assertEquals(43, pkce.verifier().length());
        // Exact map equality shows no other parameter is sent and that "prompt" passes through.
        assertEquals(Map.of("client_id", "app", "redirect_uri", "https://app.example/cb", "response_type", "code",
                "scope", "openid profile", "state", "state-1", "nonce", "nonce-1", "code_challenge_method", "S256",
                "code_challenge", expected, "prompt", "login"), query);
        // Each extra parameter here is refused: "audience", the reserved "state",
        // "client_assertion", and a name starting with a digit.
        for (var denied : Set.of("audience", "state", "client_assertion", "1bad")) {
            assertThrows(IllegalArgumentException.class,
                    () -> client(request -> null).authorizationUrl(pkce, "s", null, Map.of(denied, "x")));
        }
    }

    @Test
    void codeExchangeSignsAPrivateKeyJwtAssertion() throws Exception {
        var key = TestTokens.rsaKey();
        var credentials = OidcClientCredentials.privateKeyJwt(TestTokens.jwk(key, "client-key", true));
        // The transport runs its assertions inside the lambda and then answers with a token
        // response.
        var client = new OidcClient(CONFIG, DISCOVERY, request -> {
            var form = TestTokens.form(request);
            var assertion = form.get("client_assertion");
            // The middle part of the assertion JWT is decoded to read its claims.
            var claims = JsonUtils.readTree(Base64.getUrlDecoder().decode(assertion.split("\\.")[1]));
            try {
                assertTrue(TestTokens.verifies(key, assertion));
            } catch (Exception e) {
                // verifies throws checked exceptions, which the lambda cannot throw, so they are
                // wrapped.
                throw new AssertionError(e);
            }
            assertEquals(ISSUER + "/token", request.getPath());
            assertEquals("app", claims.path("sub").asText());
            // The assertion names the client id as subject and the token endpoint as audience.
            assertEquals(ISSUER + "/token", claims.path("aud").asText());
            // The exact form sends both client_id and the assertion, and no other credential.
            assertEquals(Map.of("grant_type", "authorization_code", "code", "c-1",
                    "redirect_uri", "https://app.example/cb", "client_id", "app", "code_verifier", "v-1",
                    "client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer",
                    "client_assertion", assertion), form);
            return TestTokens.json(200, "{\"id_token\":\"id\",\"token_type\":\"Bearer\",\"expires_in\":60}");
        }, credentials);
        var response = client.exchangeCode("c-1", "v-1");
        assertEquals("id", response.idToken());
        // The response had no access token, so accessToken() is "".
        assertEquals("", response.accessToken());
        // toString hides every token.
        assertEquals("TokenResponse[redacted]", response.toString());
    }

    @Test
    void refreshNeedsAnAccessTokenAndStatusesAreJudged() {
        var refreshed = client(request -> {
            assertEquals("refresh_token", TestTokens.form(request).get("grant_type"));
            // The reply carries no token_type, yet tokenType() below is "Bearer".
            return TestTokens.json(200, "{\"access_token\":\"a-2\",\"refresh_token\":\"r-2\",\"expires_in\":300}");
        }).refreshTokens("r-1");
        assertEquals("a-2", refreshed.accessToken());
        assertEquals("Bearer", refreshed.tokenType());
        // A refresh reply without an access token, a 400 reply, and a 503 reply each fail; only
        // the 503 counts as an unavailable dependency.
        assertThrows(TokenValidationException.class,
                () -> client(request -> TestTokens.json(200, "{\"id_token\":\"i\"}")).refreshTokens("r-1"));
        assertThrows(TokenValidationException.class,
                () -> client(request -> TestTokens.json(400, "{}")).refreshTokens("r-1"));
        assertThrows(OidcDependencyUnavailableException.class,
                () -> client(request -> TestTokens.json(503, "{}")).refreshTokens("r-1"));
        // A refresh token containing a space is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client(request -> null).refreshTokens("has space"));
    }

    @Test
    void tokenExchangeAcceptsOnlyTheRequestedScopesAsAShortLivedAccessToken() {
        // Set.of has no fixed order, so the test cannot know the order the client sends the scopes
        // in.
        var target = new OidcClient.ResourceTokenRequest("https://api.example", Set.of("write", "read"));
        // The transport echoes the scope it received, so the reply grants exactly what was asked
        // for.
        var response = client(request -> exchanged(TestTokens.form(request).get("scope"), "")).exchangeToken("s-1",
                target);
        assertEquals("r-token", response.accessToken());
        // Granting only "read" of the two requested scopes is rejected.
        assertThrows(TokenValidationException.class,
                () -> client(request -> exchanged("read", "")).exchangeToken("s-1", target));
        // A refresh_token field, even a null one, makes the exchange reply invalid.
        assertThrows(TokenValidationException.class,
                () -> client(request -> exchanged("read write", ",\"refresh_token\":null")).exchangeToken("s-1", target));
        // A scope containing a space is rejected when the request is built.
        assertThrows(IllegalArgumentException.class,
                () -> new OidcClient.ResourceTokenRequest("https://api.example", Set.of("a b")));
    }

    private static io.norveto.sdk.web.WebResponse exchanged(String scope, String extra) {
        // "bearer" is lowercase and expires_in is 120 seconds; extra is appended as more JSON
        // fields before the closing brace.
        return TestTokens.json(200, """
                {"access_token":"r-token","token_type":"bearer","expires_in":120,"scope":"%s",
                 "issued_token_type":"urn:ietf:params:oauth:token-type:access_token"%s}""".formatted(scope, extra));
    }

    @Test
    void endSessionUrlNamesThePostLogoutRedirect() {
        assertEquals(ISSUER + "/logout?post_logout_redirect_uri=https%3A%2F%2Fapp.example%2F&id_token_hint=h",
                client(request -> null).endSessionUrl("https://app.example/", "h"));
        // With no end-session endpoint in the discovery document, the one-argument overload
        // returns the redirect itself.
        assertEquals("https://app.example/", new OidcClient(CONFIG, discovery(""), request -> null,
                OidcClientCredentials.none()).endSessionUrl("https://app.example/"));
    }
}
