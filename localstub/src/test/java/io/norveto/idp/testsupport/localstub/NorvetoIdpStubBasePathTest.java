/*
 * Checks that a stub base path moves the issuer, discovery and JWKS under that prefix while
 * nothing is served at the root. It also checks that the server stops answering once the app is
 * closed. System properties are cleared after each test so they cannot leak into other tests in
 * the same JVM.
 */
package io.norveto.idp.testsupport.localstub;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.client.TestBrowser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.UncheckedIOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NorvetoIdpStubBasePathTest {
    @AfterEach
    void clearProperties() {
        System.clearProperty("norveto.proxy.port");
        System.clearProperty("norveto.auth.external-base-url");
        System.clearProperty("norveto.auth.stub.base-path");
    }

    @Test
    void theIssuerAndItsEndpointsMoveUnderTheBasePathUntilClosed() {
        int port = TestBrowser.freePort();
        var base = "http://localhost:" + port;
        System.setProperty("norveto.proxy.port", String.valueOf(port));
        System.setProperty("norveto.auth.external-base-url", base);
        // The base path is given with a trailing slash, yet the issuer comes out as base plus
        // "/idp" without one.
        System.setProperty("norveto.auth.stub.base-path", "/idp/");
        var browser = new TestBrowser();
        try (var app = NorvetoIdpStubApp.start()) {
            var discovery = JsonUtils.readTree(browser.get(base + "/idp/.well-known/openid-configuration").body());
            assertEquals(base + "/idp", discovery.path("issuer").asText());
            assertEquals(base + "/idp", app.stub().issuer());
            assertEquals(200, browser.get(discovery.path("jwks_uri").asText()).statusCode());
            // The discovery document is no longer served at the root path.
            assertEquals(404, browser.get(base + "/.well-known/openid-configuration").statusCode());
        }
        // After close nothing listens on the port, so the connection fails and TestBrowser throws
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> browser.get(base + "/idp/.well-known/jwks.json"));
    }
}
