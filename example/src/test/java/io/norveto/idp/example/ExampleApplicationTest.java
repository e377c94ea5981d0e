/*
 * Runs the example end to end. The identity provider stub starts as a separate JVM on its own free
 * port, and the example application starts in this JVM pointed at that issuer. One TestBrowser
 * then walks the cookie-based sign-in, the session read and the logout. A second browser without
 * cookies acts as a command-line client: it gets an access token from the stub with PKCE and calls
 * /me with it as a bearer token. The stub process and the port property are cleaned up in finally.
 */
package io.norveto.idp.example;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.client.FormCodec;
import io.norveto.idp.client.Pkce;
import io.norveto.idp.client.TestBrowser;
import io.norveto.idp.testsupport.localstub.NorvetoIdpStubApp;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The example's browser round trip against the identity provider program running as its own process. */
class ExampleApplicationTest {
    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void signInReadTheSessionAndLogOut() throws Exception {
        var idpPort = TestBrowser.freePort();
        var issuer = "http://localhost:" + idpPort;
        var idp = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "-Dnorveto.proxy.port=" + idpPort,
                "-Dnorveto.auth.external-base-url=" + issuer, NorvetoIdpStubApp.class.getName()).inheritIO().start();
        var browser = new TestBrowser();
        var appPort = TestBrowser.freePort();
        var app = "http://localhost:" + appPort;
        // Set here because main, which would otherwise supply a default, is not called by this
        // test.
        System.setProperty("norveto.proxy.port", String.valueOf(appPort));
        try (var context = SpringApplication.run(ExampleApplication.class, "--norveto.auth.oidc.issuer=" + issuer,
                "--norveto.auth.oidc.resource-audience=" + issuer + "/api", "--spring.main.keep-alive=false")) {
            // Polls the stub's discovery document up to 100 times, 200 ms apart, for about 20
            // seconds in total, because the other process starts on its own time.
            for (int i = 0; i < 100 && !isUp(browser, issuer); i++) {
                Thread.sleep(200);
            }
            // returnTo=%2Fme is the URL-encoded /me, which is where the final redirect is expected
            // to land.
            var toProvider = browser.get(app + "/auth/example/login?returnTo=%2Fme");
            assertTrue(location(toProvider).startsWith(issuer + "/oauth2/auth?"));
            // Following the authorize redirect yields the login page's address. Posting a username
            // there sends the browser back to the application's login route.
            var loginPage = location(browser.get(location(toProvider)));
            var callback = location(browser.post(loginPage, "username=carol"));
            assertTrue(callback.startsWith(app + "/auth/example/login?"));
            assertEquals(app + "/me", location(browser.get(callback)));
            assertEquals("carol", JsonUtils.readTree(browser.get(app + "/me").body()).path("subject").asText());

            var session = JsonUtils.readTree(browser.get(app + "/auth/example/session").body());
            assertEquals("carol", session.path("subject").asText());
            // Logout is sent with the application's own Origin and with the csrf value from the
            // session JSON as X-CSRF-Token.
            var logout = browser.post(app + "/auth/example/logout", "", "Origin", app,
                    "X-CSRF-Token", session.path("csrf").asText());
            assertTrue(JsonUtils.readTree(logout.body()).path("logoutUrl").asText()
                    .startsWith(issuer + "/oauth2/sessions/logout?"));
            // After logout, the application session cookie no longer works for either route.
            assertEquals(401, browser.get(app + "/auth/example/session").statusCode());
            assertEquals(401, browser.get(app + "/me").statusCode());

            // A bearer access token of the provider, validated for the issuer and audience of the Spring settings.
            var cli = new TestBrowser();
            var pkce = Pkce.generate();
            var redirect = "http://localhost:9999/cb";
            // Uses client_id cli with an S256 PKCE challenge. The redirect address is never
            // contacted; only the code in its query is read.
            var page = location(cli.get(issuer + "/oauth2/auth?" + FormCodec.encode(Map.of("client_id", "cli",
                    "redirect_uri", redirect, "response_type", "code", "state", "s", "code_challenge",
                    pkce.challenge(), "code_challenge_method", "S256"))));
            var code = TestBrowser.redirectQuery(cli.post(page, "username=dave")).get("code");
            var access = JsonUtils.readTree(cli.post(issuer + "/oauth2/token", FormCodec.encode(Map.of(
                    "grant_type", "authorization_code", "code", code, "client_id", "cli", "redirect_uri", redirect,
                    "code_verifier", pkce.verifier()))).body()).path("access_token").asText();
            var me = JsonUtils.readTree(cli.get(app + "/me", "Authorization", "Bearer " + access).body());
            assertEquals(issuer, me.path("issuer").asText());
            assertEquals("dave", me.path("subject").asText());
            // Appending one character makes the token invalid, so /me answers 401.
            assertEquals(401, cli.get(app + "/me", "Authorization", "Bearer " + access + "x").statusCode());
        } finally {
            System.clearProperty("norveto.proxy.port");
            // destroy ends the stub JVM even when an assertion has failed.
            idp.destroy();
        }
    }

    private static boolean isUp(TestBrowser browser, String issuer) {
        try {
            return browser.get(issuer + "/.well-known/openid-configuration").statusCode() == 200;
        } catch (RuntimeException notYet) {
            return false;
        }
    }
}
