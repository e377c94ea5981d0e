/*
 * Tests the Spring auto-configuration that adds an OidcIntegration and a UserProvider once a
 * Norveto bean exists. runner loads only OidcAutoConfiguration, and withNorveto adds a Norveto
 * bean built over a WebSocket client named "shop". One LocalIdp is started before all tests and
 * closed after them, and the last test sends real browser requests through it. Each run call
 * builds a fresh context and closes it when its lambda returns, which the last test relies on.
 */
package io.norveto.idp.bff.spring;

import io.norveto.idp.bff.OidcIntegration;
import io.norveto.idp.bff.OidcUserProvider;
import io.norveto.idp.client.TestBrowser;
import io.norveto.idp.testsupport.localstub.LocalIdp;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.WebSocketClient;
import io.norveto.sdk.tracking.handling.authentication.UserProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OidcAutoConfigurationTest {
    /**
     * Shared by every test; start() assigns it before any test runs, so its issuer is ready inside
     * the run lambdas.
     */
    private static LocalIdp idp;
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(OidcAutoConfiguration.class));
    /**
     * The client name "shop" is the same name the third test puts in its login path
     * "/auth/shop/login".
     */
    private final ApplicationContextRunner withNorveto = runner.withBean(Norveto.class, () -> DefaultNorveto.builder()
            .build(WebSocketClient.newInstance(WebSocketClient.ClientConfig.builder().name("shop").build())));

    @BeforeAll
    static void start() throws Exception {
        idp = LocalIdp.start();
    }

    @AfterAll
    static void stop() {
        // Stops the stub app and the exchange client, and clears the system properties that
        // LocalIdp.start set.
        idp.close();
    }

    @Test
    void bothBeansNeedANorvetoBean() {
        // Without a Norveto bean the context holds neither bean.
        runner.run(context -> assertTrue(context.getBeansOfType(OidcIntegration.class).isEmpty()
                                         && context.getBeansOfType(UserProvider.class).isEmpty()));
        // The disabled flag is set, yet the test expects both beans to be present, with the
        // provider being an OidcUserProvider.
        withNorveto.withPropertyValues("norveto.auth.oidc.disabled=true").run(context -> {
            assertInstanceOf(OidcUserProvider.class, context.getBean(UserProvider.class));
            // getBean throws when no such bean exists, so the call alone is the assertion.
            context.getBean(OidcIntegration.class);
        });
    }

    @Test
    void theApplicationsOwnBeansWin() {
        // Answers "own" for every request, so the test can tell it apart from the auto-configured
        // provider by identity.
        UserProvider own = request -> Optional.of("own");
        withNorveto.withPropertyValues("norveto.auth.oidc.disabled=true").withBean(UserProvider.class, () -> own)
                .run(context -> assertSame(own, context.getBean(UserProvider.class)));
        // An application OidcIntegration under its own bean name, built over a separate client and
        // a property lookup that answers "true" for every name; a count of one shows the
        // auto-configuration added no second integration.
        withNorveto.withBean("ownIntegration", OidcIntegration.class,
                        () -> OidcIntegration.register(DefaultNorveto.builder().build(WebSocketClient.newInstance(
                                WebSocketClient.ClientConfig.builder().name("own").build())), name -> "true"))
                .run(context -> assertEquals(1, context.getBeansOfType(OidcIntegration.class).size()));
    }

    @Test
    void theIntegrationReadsTheEnvironmentAndEndsWithTheContext() {
        var browser = new TestBrowser();
        // Points the integration at the local provider, with no client authentication at the token
        // endpoint and with session encryption off.
        withNorveto.withPropertyValues("norveto.auth.oidc.issuer=" + idp.issuer,
                "norveto.auth.oidc.token-endpoint-auth-method=none",
                "norveto.auth.session-encryption-enabled=false").run(context -> {
            // The request goes to the local provider's port; a 302 whose Location starts with the
            // provider's "/oauth2/auth?" shows the integration began a login.
            var begin = browser.get(idp.issuer + "/auth/shop/login");
            assertEquals(302, begin.statusCode());
            assertTrue(begin.headers().firstValue("Location").orElseThrow().startsWith(idp.issuer + "/oauth2/auth?"));
        });
        // Runs after the context has closed, and the same route now gives 404, so the integration
        // ended together with its context.
        assertEquals(404, browser.get(idp.issuer + "/auth/shop/login").statusCode());
    }
}
