/*
 * Tests OidcDiscovery.discover in two ways: once with a stubbed fetch function, and once against a
 * real loopback server. The cases cover the order in which well-known URLs are tried, the
 * TokenValidationException raised when every document names the wrong issuer, and the caching of
 * discovery by issuer alone. The document helper builds discovery JSON whose issuer and endpoints
 * all come from one base string, so each test decides whether the issuer matches by what it passes
 * in.
 */
package io.norveto.idp.client;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OidcDiscoveryTest {
    static String document(String issuer) {
        return """
                {"issuer":"%1$s","authorization_endpoint":"%1$s/authorize","token_endpoint":"%1$s/token",
                 "jwks_uri":"%1$s/jwks","end_session_endpoint":"%1$s/logout",
                 "id_token_signing_alg_values_supported":["RS256"]}""".formatted(issuer);
    }

    @Test
    void firstGoodWellKnownUrlWinsAfterFailures() {
        var asked = new ArrayList<String>();
        var issuer = "https://idp.example/tenant/";
        var discovery = OidcDiscovery.discover(issuer, request -> {
            asked.add(request.getPath());
            // Fails the OpenID configuration URL with 500. The test therefore passes only if
            // discovery goes on to the OAuth authorization server metadata URL and accepts that
            // document.
            if (request.getPath().contains("openid-configuration")) {
                return TestTokens.json(500, "{}");
            }
            return TestTokens.json(200, document("https://idp.example/tenant/"));
        });
        assertEquals(issuer, discovery.issuer());
        // The list shows both the order of attempts and that the issuer's trailing slash is not
        // doubled before .well-known.
        assertEquals(List.of("https://idp.example/tenant/.well-known/openid-configuration",
                "https://idp.example/tenant/.well-known/oauth-authorization-server"), asked);
    }

    @Test
    void issuerMismatchIsRejectedAfterEveryUrl() {
        var asked = new AtomicInteger();
        assertThrows(TokenValidationException.class, () -> OidcDiscovery.discover("https://idp.example",
                request -> {
                    asked.incrementAndGet();
                    return TestTokens.json(200, document("https://other.example"));
                }));
        // Every served document names another issuer, so discovery is expected to fetch four
        // candidate URLs before it throws.
        assertEquals(4, asked.get());
    }

    @Test
    void discoveryByIssuerIsFetchedOnceOverHttp() throws Exception {
        var hits = new AtomicInteger();
        // A one-element array is used because the server handler must read the issuer, and the
        // issuer is known only after the server has picked its port.
        var issuer = new String[1];
        var server = TestTokens.server(path -> {
            hits.incrementAndGet();
            return document(issuer[0]);
        });
        issuer[0] = "http://localhost:" + server.getAddress().getPort();
        try {
            var first = OidcDiscovery.discover(issuer[0]);
            // The same instance comes back, and the hit count stays at one, so the second call is
            // answered without another HTTP request.
            assertSame(first, OidcDiscovery.discover(issuer[0]));
            assertEquals(issuer[0] + "/jwks", first.jwksUri());
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }
}
