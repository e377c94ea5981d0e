/*
 * Tests EdgeOrigin, which turns a signed context in the FZC and FZC-Sig headers into the request's
 * public HTTPS origin. Contexts are signed with a test RSA key published under kid edge-1 in a
 * JWKS file that the properties name, together with the edge's public authority and the allowed
 * host. The same properties register the integration, to show that login builds its redirect_uri
 * and cookie from that origin. A refused context shows up as IllegalArgumentException from resolve
 * and as 400 at the login route, and resolved proofs are stored as EdgeRequestProof documents that
 * the sweep removes after expiry.
 */
package io.norveto.idp.bff.edge;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.bff.OidcIntegration;
import io.norveto.idp.client.TestBrowser;
import io.norveto.idp.client.TestTokens;
import io.norveto.idp.testsupport.localstub.LocalIdp;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.WebSocketClient;
import io.norveto.sdk.web.WebRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** EdgeOrigin as OidcRuntime uses it, with contexts signed by a test Edge key. */
class EdgeOriginTest {
    private static final Base64.Encoder BASE64_URL = Base64.getUrlEncoder().withoutPadding();
    private static LocalIdp idp;
    private static Norveto shop;
    private static KeyPair edgeKey;
    private static Path jwksFile;
    private static Map<String, String> properties;

    @BeforeAll
    static void start() throws Exception {
        idp = LocalIdp.start();
        edgeKey = TestTokens.rsaKey();
        jwksFile = Files.createTempFile("edge", ".jwks");
        Files.writeString(jwksFile, TestTokens.jwks(edgeKey, "edge-1"));
        // Session encryption is off so the integration registers without a key ring. The edge
        // entries set the key file, public authority and allowed hosts that EdgeOrigin checks.
        properties = Map.of("norveto.auth.oidc.issuer", idp.issuer, "norveto.auth.oidc.token-endpoint-auth-method",
                "none", "norveto.auth.session-encryption-enabled", "false",
                "norveto.auth.edge.public-jwks-file", jwksFile.toString(),
                "norveto.auth.edge.public-authority", "edge.example", "norveto.auth.edge.allowed-hosts", "shop.example");
        shop = DefaultNorveto.builder().makeApplicationInstance(true)
                .build(WebSocketClient.newInstance(WebSocketClient.ClientConfig.builder().name("shop").build()));
    }

    @AfterAll
    static void stop() throws Exception {
        shop.close();
        idp.close();
        Files.delete(jwksFile);
    }

    /** The FZC and FZC-Sig headers of a context for the request. */
    static Map<String, List<String>> signed(KeyPair key, String method, String target, String authority, long issuedAt,
                                            long expiresAt) throws Exception {
        // The context is base64url JSON naming the edge, the authority, the key id, a random
        // nonce, and issue and expiry times in epoch seconds. The nonce makes every context
        // distinct, so replay checks apply to each one separately.
        var context = BASE64_URL.encodeToString(JsonUtils.asBytes(Map.of("edge", "edge.example", "authority",
                authority, "kid", "edge-1", "nonce", UUID.randomUUID().toString(), "iat", issuedAt, "exp", expiresAt)));
        var uri = URI.create(target);
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        // The signature covers the method, raw path, raw query (empty when absent) and encoded
        // context, joined by newlines, so changing any one of them breaks it. For GET
        // /orders?page=1 the signed lines are GET, /orders, page=1 and the context.
        signature.update(String.join("\n", method, uri.getRawPath(), uri.getRawQuery() == null ? "" : uri.getRawQuery(),
                context).getBytes(StandardCharsets.UTF_8));
        return Map.of("FZC", List.of(context), "FZC-Sig", List.of(BASE64_URL.encodeToString(signature.sign())));
    }

    static Map<String, List<String>> fresh(String method, String target) throws Exception {
        var now = Instant.now().getEpochSecond();
        // Signed with the published key for the allowed host, valid from now for 60 seconds.
        return signed(edgeKey, method, target, "shop.example", now, now + 60);
    }

    /**
     * The method names the socket phase, and the sessionId metadata ties a frame to one socket;
     * passing null leaves the request unbound.
     */
    static WebRequest request(String method, Map<String, List<String>> headers, String socket) {
        var request = WebRequest.builder().url("/socket").method(method).headers(headers)
                .header("Sec-WebSocket-Key", "key-1").build();
        return socket == null ? request : request.addMetadata("sessionId", socket);
    }

    @Test
    void aSignedContextResolvesToItsHttpsOriginAndTheLoginCallbackUsesIt() throws Exception {
        var edge = new EdgeOrigin("shop", properties::get);
        // Without edge headers resolve answers empty instead of refusing.
        assertEquals(Optional.empty(), edge.resolve(WebRequest.get("/auth/shop/login").build()));
        assertEquals(Optional.of("https://shop.example"), edge.resolve(WebRequest.get("/auth/shop/login")
                .headers(fresh("GET", "/auth/shop/login")).build()));

        var integration = OidcIntegration.register(shop, properties::get);
        try {
            var headers = fresh("GET", "/auth/shop/login?returnTo=%2F");
            var browser = new TestBrowser();
            var begin = browser.get(idp.issuer + "/auth/shop/login?returnTo=%2F", "FZC", headers.get("FZC").getFirst(),
                    "FZC-Sig", headers.get("FZC-Sig").getFirst());
            assertEquals("https://shop.example/auth/shop/login", TestBrowser.redirectQuery(begin).get("redirect_uri"));
            // The origin is HTTPS, so the boundary's plain-http flag is false and the cookie name
            // carries the __Host- prefix.
            assertTrue(begin.headers().firstValue("Set-Cookie").orElseThrow().startsWith("__Host-"));

            // Signed with a key absent from the JWKS, so the login answers 400 through handle.
            var forged = signed(TestTokens.rsaKey(), "GET", "/auth/shop/login", "shop.example",
                    Instant.now().getEpochSecond(), Instant.now().getEpochSecond() + 60);
            assertEquals(400, browser.get(idp.issuer + "/auth/shop/login", "FZC", forged.get("FZC").getFirst(),
                    "FZC-Sig", forged.get("FZC-Sig").getFirst()).statusCode());
        } finally {
            integration.cancel();
        }
    }

    @Test
    void forgedForeignStaleAndReplayedContextsAreRefused() throws Exception {
        var edge = new EdgeOrigin("shop", properties::get);
        var now = Instant.now().getEpochSecond();
        var replayed = fresh("GET", "/orders?page=1");
        // The first use is accepted and stored, so reusing the same headers below counts as a
        // replay.
        edge.resolve(WebRequest.get("/orders?page=1").headers(replayed).build());
        // Each context is refused: a replay, an unknown key, a foreign authority, one issued 300
        // seconds ago that is not yet expired, a signed POST sent as GET, and a signature over
        // page=2.
        for (var refused : List.of(replayed,
                signed(TestTokens.rsaKey(), "GET", "/orders?page=1", "shop.example", now, now + 60),
                signed(edgeKey, "GET", "/orders?page=1", "evil.example", now, now + 60),
                signed(edgeKey, "GET", "/orders?page=1", "shop.example", now - 300, now + 10),
                signed(edgeKey, "POST", "/orders?page=1", "shop.example", now, now + 60),
                fresh("GET", "/orders?page=2"))) {
            assertThrows(IllegalArgumentException.class,
                    () -> edge.resolve(WebRequest.get("/orders?page=1").headers(refused).build()));
        }
    }

    @Test
    void socketFramesResolveFromTheProofTheirHandshakeBound() throws Exception {
        var edge = new EdgeOrigin("shop", properties::get);
        var headers = fresh("GET", "/socket");
        // The handshake resolves without a socket id. A message before WS_OPEN is refused, WS_OPEN
        // binds the proof to socket-1, and later frames on socket-1 resolve from it while socket-2
        // is refused.
        assertEquals("https://shop.example", edge.resolve(request("WS_HANDSHAKE", headers, null)).orElseThrow());
        assertThrows(IllegalArgumentException.class, () -> edge.resolve(request("WS_MESSAGE", headers, "socket-1")));
        assertEquals("https://shop.example", edge.resolve(request("WS_OPEN", headers, "socket-1")).orElseThrow());
        assertEquals("https://shop.example", edge.resolve(request("WS_MESSAGE", headers, "socket-1")).orElseThrow());
        assertThrows(IllegalArgumentException.class, () -> edge.resolve(request("WS_OPEN", headers, "socket-2")));
        assertThrows(IllegalArgumentException.class, () -> edge.resolve(request("WS_MESSAGE", headers, "socket-2")));
    }

    @Test
    void expiredProofsAreSwept() throws Exception {
        // A separate application id keeps this test's proofs apart for the query in proofs().
        var edge = new EdgeOrigin("sweeper", properties::get);
        // Live for at least four whole seconds after signing, then waited out: the sweep takes proofs over a
        // second past their expiry.
        var now = Instant.now().getEpochSecond();
        var expiresAt = now + 5;
        edge.resolve(WebRequest.get("/a").headers(signed(edgeKey, "GET", "/a", "shop.example", now, expiresAt))
                .build());
        assertEquals(1, proofs().size());
        // Waits until 500 ms past one second after expiresAt. With expiresAt = now + 5, that is at
        // most about 6.5 seconds of sleep.
        Thread.sleep(Math.max(0, (expiresAt + 1) * 1000 - System.currentTimeMillis()) + 500);
        for (int i = 0; i < 64; i++) {
            edge.resolve(WebRequest.get("/b").headers(fresh("GET", "/b")).build());
        }
        // Afterwards only the 64 new proofs remain, and each is retained into the future.
        assertEquals(64, proofs().size());
        assertTrue(proofs().stream().allMatch(proof -> proof.retainUntil().isAfter(Instant.now())));
    }

    private static List<EdgeRequestProof> proofs() {
        return Norveto.search(EdgeRequestProof.class).match("sweeper", "applicationId")
                .before(Instant.now().plusSeconds(3600)).fetch(1000);
    }
}
