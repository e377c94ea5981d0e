/*
 * Tests OidcApplicationRoutes: the paths built from an application id, the reading of the disabled
 * flag, and how callback URIs are resolved. Properties are passed as lookup functions from a name
 * to a value, where null means the property is unset.
 */
package io.norveto.idp.client;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OidcApplicationRoutesTest {
    @Test
    void routesLiveUnderTheEncodedApplicationId() {
        // A space in the id becomes "%20" in the path, not "+", and an empty property map leaves
        // the default callback in use.
        var routes = OidcApplicationRoutes.from("my app", Map.<String, String>of()::get);
        assertEquals("/auth/my%20app/login", routes.loginPath());
        assertEquals("/auth/my%20app/session", routes.sessionPath());
        assertEquals("/auth/my%20app/logout", routes.logoutPath());
        assertTrue(routes.usesDefaultCallback());
        // The id ".." is rejected.
        assertThrows(IllegalArgumentException.class, () -> OidcApplicationRoutes.from("..", name -> null));
    }

    @Test
    void onlyTrueDisables() {
        assertTrue(OidcApplicationRoutes.isEnabled(name -> null));
        assertTrue(OidcApplicationRoutes.isEnabled(name -> "yes"));
        // " TRUE " disables despite its spaces and case, while an unset value or "yes" keeps the
        // routes on.
        assertFalse(OidcApplicationRoutes.isEnabled(name -> " TRUE "));
    }

    @Test
    void callbackUriResolvesRelativeRedirectsOnThePublicOrigin() {
        var relative = OidcApplicationRoutes.from("app", name -> null);
        // The default callback is the login path on the given URL's origin; its path "/x" and
        // query "?y=1" are dropped.
        assertEquals("http://localhost:8081/auth/app/login", relative.callbackUri("http://localhost:8081/x?y=1"));
        // A URL without a path is rejected.
        assertThrows(IllegalArgumentException.class, () -> relative.callbackUri("http://app.example"));

        var absolute = OidcApplicationRoutes.from("app", Map.of(OidcApplicationRoutes.REDIRECT_URI_PROPERTY,
                "https://app.example/oidc/callback")::get);
        // A configured absolute redirect wins over the given URL, and its path becomes the
        // callback path.
        assertEquals("https://app.example/oidc/callback", absolute.callbackUri("https://ignored.example"));
        assertEquals("/oidc/callback", absolute.callbackPath());
        assertFalse(absolute.usesDefaultCallback());
        // Rejected: a protocol-relative URL, a plain http URL on a non-local host, and a path with
        // a fragment.
        for (var invalid : new String[]{"//evil.example/cb", "http://app.example/cb", "/cb#fragment"}) {
            assertThrows(IllegalArgumentException.class, () -> OidcApplicationRoutes.from("app",
                    Map.of(OidcApplicationRoutes.REDIRECT_URI_PROPERTY, invalid)::get));
        }
    }
}
