/*
 * Tests JwksTokenValidator in two set-ups: a pinned one built from a fixed discovery document, a
 * transport lambda that serves a key set with key k1, and RS256; and one with no arguments that
 * discovers the issuer's keys from a local HTTP server. The tests cover signature, header type,
 * audience, issuer and time checks, refetching keys for an unknown key id, and the rules for
 * back-channel logout tokens. Both key pairs and the pinned validator are built once in @BeforeAll
 * and shared by all tests. A fixed clock NOW keeps the time checks independent of the real time.
 */
package io.norveto.idp.client;

import io.norveto.common.serialization.JsonUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JwksTokenValidatorTest {
    private static final String ISSUER = "https://idp.example";
    /**
     * Every token and request here is timed against this fixed instant.
     */
    private static final Instant NOW = Instant.ofEpochSecond(1_800_000_000L);
    private static KeyPair key;
    /**
     * Never served in any key set, so tokens it signs stand in for forgeries that reuse a known
     * key id.
     */
    private static KeyPair otherKey;
    private static OidcDiscoveryDocument discovery;
    private static JwksTokenValidator pinned;

    @BeforeAll
    static void keys() throws Exception {
        key = TestTokens.rsaKey();
        otherKey = TestTokens.rsaKey();
        discovery = new OidcDiscoveryDocument(ISSUER, ISSUER + "/authorize", ISSUER + "/token", ISSUER + "/jwks",
                "", "", JsonUtils.readTree(OidcDiscoveryTest.document(ISSUER)));
        // The transport ignores the request and always answers 200 with the key set holding k1.
        pinned = new JwksTokenValidator(discovery, request -> TestTokens.json(200, TestTokens.jwks(key, "k1")),
                "RS256");
    }

    /**
     * A mutable copy, so a test can replace one claim; "aud" is a single string, and "exp" is 300
     * seconds after NOW.
     */
    private static Map<String, Object> claims(String issuer) {
        return new HashMap<>(Map.of("iss", issuer, "sub", "alice", "aud", "api", "iat", NOW.getEpochSecond(),
                "nbf", NOW.getEpochSecond(), "exp", NOW.getEpochSecond() + 300, "token_use", "access"));
    }

    private static TokenValidationRequest request(String token, String use, Instant now) {
        // Every request built here allows 30 seconds of leeway.
        return new TokenValidationRequest(token, ISSUER, List.of("api"), use, now, Duration.ofSeconds(30));
    }

    @Test
    void pinnedValidatorChecksSignatureProfileAudienceAndTime() throws Exception {
        // "at+JWT" is the header type the validator accepts for access tokens here; plain "JWT" is
        // rejected below.
        var header = Map.<String, Object>of("kid", "k1", "typ", "at+JWT");
        var token = TestTokens.sign(key, header, claims(ISSUER));
        var claims = pinned.validate(request(token, "access", NOW));
        assertEquals("alice", claims.subject());
        // No name claim is signed, yet name() is "alice"; the assertion expects the subject when
        // name is absent.
        assertEquals("alice", claims.name());
        assertEquals(List.of("api"), claims.audiences());

        var wrongAudience = claims(ISSUER);
        wrongAudience.put("aud", "other");
        // Rejected in turn: a wrong audience, a signature by the unknown key, header type "JWT",
        // and key id k2, which is not in the key set.
        for (var rejected : List.of(TestTokens.sign(key, header, wrongAudience),
                TestTokens.sign(otherKey, header, claims(ISSUER)),
                TestTokens.sign(key, Map.of("kid", "k1", "typ", "JWT"), claims(ISSUER)),
                TestTokens.sign(key, Map.of("kid", "k2", "typ", "at+JWT"), claims(ISSUER)))) {
            assertThrows(TokenValidationException.class, () -> pinned.validate(request(rejected, "access", NOW)));
        }
        // exp is NOW+300 and the leeway is 30 seconds, so NOW+331 lies one second beyond exp plus
        // leeway.
        assertThrows(TokenValidationException.class,
                () -> pinned.validate(request(token, "access", NOW.plusSeconds(331))));
        // A request expecting a different issuer rejects the same token.
        assertThrows(TokenValidationException.class,
                () -> pinned.validate(new TokenValidationRequest(token, "https://other.example", List.of("api"),
                        "access", NOW, Duration.ZERO)));
    }

    @Test
    void aFailedRefetchForAnUnknownKeyKeepsTheCachedKeys() throws Exception {
        // A one-element array lets the test change the status that the transport lambda reads.
        var status = new int[] {200};
        var validator = new JwksTokenValidator(discovery,
                request -> TestTokens.json(status[0], TestTokens.jwks(key, "k1")), "RS256");
        var header = Map.<String, Object>of("kid", "k1", "typ", "at+JWT");
        var token = TestTokens.sign(key, header, claims(ISSUER));
        // The first validation fetches the key set, so k1 is known to this validator.
        validator.validate(request(token, "access", NOW));
        status[0] = 503;
        var unknown = TestTokens.sign(key, Map.of("kid", "k2", "typ", "at+JWT"), claims(ISSUER));
        // Key id k2 forces a refetch, and a 503 answer shows up as
        // OidcDependencyUnavailableException rather than as a rejected token.
        assertThrows(OidcDependencyUnavailableException.class,
                () -> validator.validate(request(unknown, "access", NOW.plusSeconds(10))));
        // After the failed refetch, k1 from the first fetch still validates a token.
        assertEquals("alice", validator.validate(request(token, "access", NOW.plusSeconds(11))).subject());
    }

    @Test
    void defaultValidatorDiscoversTheIssuersKeys() throws Exception {
        // Arrays, because the server lambda is built before its port, and so the issuer, is known.
        var issuer = new String[1];
        var jwksDown = new boolean[1];
        // The server answers the discovery document on every path except "/jwks", which gives null
        // while jwksDown is set.
        var server = TestTokens.server(path -> !path.equals("/jwks") ? OidcDiscoveryTest.document(issuer[0])
                : jwksDown[0] ? null : TestTokens.jwks(key, "k1"));
        issuer[0] = "http://localhost:" + server.getAddress().getPort();
        try {
            var token = TestTokens.sign(key, Map.of("kid", "k1"), claims(issuer[0]));
            // A validator with no arguments finds the keys through the issuer in the request.
            var claims = new JwksTokenValidator().validate(new TokenValidationRequest(token, issuer[0],
                    List.of("api"), "access", NOW, Duration.ZERO));
            assertEquals(issuer[0], claims.issuer());
            var forged = TestTokens.sign(otherKey, Map.of("kid", "k1"), claims(issuer[0]));
            // With the key set down, the forged token with key id k1 is still rejected as invalid.
            jwksDown[0] = true;
            assertThrows(TokenValidationException.class, () -> new JwksTokenValidator().validate(
                    new TokenValidationRequest(forged, issuer[0], List.of("api"), "access", NOW, Duration.ZERO)));
            // The test expects a fresh validator to accept the genuine token even while "/jwks"
            // serves null.
            assertEquals("alice", new JwksTokenValidator().validate(new TokenValidationRequest(token, issuer[0],
                    List.of("api"), "access", NOW, Duration.ZERO)).subject());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void logoutTokensNeedTheLogoutProfileAndABoundedLifetime() throws Exception {
        var header = Map.<String, Object>of("kid", "k1", "typ", "logout+jwt");
        // A logout token has no "sub" and no "nbf", but has "jti", "sid", the back-channel logout
        // event, and a lifetime of 120 seconds.
        var logout = new HashMap<String, Object>(Map.of("iss", ISSUER, "aud", "api", "iat", NOW.getEpochSecond(),
                "exp", NOW.getEpochSecond() + 120, "jti", "j-1", "sid", "s-1",
                "events", Map.of("http://schemas.openid.net/event/backchannel-logout", Map.of())));
        // The second argument bounds the token's lifetime at five minutes.
        var claims = pinned.validateLogout(request(TestTokens.sign(key, header, logout), "logout", NOW),
                Duration.ofMinutes(5));
        assertEquals("s-1", claims.sessionId());
        assertEquals("j-1", claims.jwtId());
        // With no "sub" claim the subject is "".
        assertEquals("", claims.subject());

        var withNonce = new HashMap<>(logout);
        // A logout token that carries a nonce is rejected.
        withNonce.put("nonce", "n");
        var tooLong = new HashMap<>(logout);
        // exp 600 seconds after iat exceeds the five-minute bound.
        tooLong.put("exp", NOW.getEpochSecond() + 600);
        for (var rejected : List.of(withNonce, tooLong)) {
            var token = TestTokens.sign(key, header, rejected);
            assertThrows(TokenValidationException.class,
                    () -> pinned.validateLogout(request(token, "logout", NOW), Duration.ofMinutes(5)));
        }
        // A validator with no arguments is expected to throw IllegalArgumentException for this
        // logout request.
        assertThrows(IllegalArgumentException.class, () -> new JwksTokenValidator().validateLogout(
                request(TestTokens.sign(key, header, logout), "logout", NOW), Duration.ofMinutes(5)));
    }
}
