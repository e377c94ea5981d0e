/*
 * Starts a Spring Boot application that builds a Norveto instance over a WebSocket client and
 * registers two application routes on it. The OidcIntegration and UserProvider arrive as injected
 * beans. Back-channel logout requests go straight to OidcIntegration. The /me route asks the
 * UserProvider for the request's user and answers with JSON or 401. The route registration is
 * cancelled when the Spring context closes.
 */
package io.norveto.idp.example;

import io.norveto.common.Registration;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.bff.OidcIntegration;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.WebSocketClient;
import io.norveto.sdk.tracking.handling.authentication.UserProvider;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import java.util.Map;

/**
 * A Norveto application that turns the OIDC integration on through Spring Boot auto-configuration. It does only
 * the host's part: the Norveto bean, and the application-side routes {@code POST /backchannel-logout} and
 * {@code GET /me}. The integration serves {@code /auth/example/login}, {@code /session} and {@code /logout}.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        // Keeps a port already given as a system property and falls back to 8081 only when none is
        // set. It is done before SpringApplication.run so the value is in place while the context
        // starts.
        System.setProperty("norveto.proxy.port", System.getProperty("norveto.proxy.port", "8081"));
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    Norveto norveto(@Value("${norveto.application-name}") String applicationName) {
        // The application-name setting from Spring configuration becomes the name of the WebSocket
        // client.
        return DefaultNorveto.builder().makeApplicationInstance(true).build(WebSocketClient.newInstance(
                WebSocketClient.ClientConfig.builder().name(applicationName).build()));
    }

    /**
     * cancel runs on context shutdown, so the handlers stop being served once the application
     * closes.
     */
    @Bean(destroyMethod = "cancel")
    Registration applicationRoutes(Norveto norveto, OidcIntegration integration, UserProvider users) {
        return norveto.registerHandlers(new Routes(integration, users));
    }

    static final class Routes {
        private final OidcIntegration integration;
        private final UserProvider users;

        Routes(OidcIntegration integration, UserProvider users) {
            this.integration = integration;
            this.users = users;
        }

        /** The identity provider's back-channel logout, with the logout token as form field logout_token. */
        @HandlePost("/backchannel-logout")
        WebResponse backchannelLogout(WebRequest request) {
            return integration.backchannelLogout(request);
        }

        /** The user that the UserProvider bean names for this request. */
        @HandleGet("/me")
        WebResponse me(WebRequest request) {
            // An empty Optional from the UserProvider gives 401 with a plain text body. Otherwise
            // the user object is turned into a JSON tree and returned with status 200.
            return users.getUser(request)
                    .map(user -> WebResponse.builder().status(200).contentType("application/json")
                            .payload(JsonUtils.valueToTree(user)).build())
                    .orElseGet(() -> WebResponse.builder().status(401).payload("Login required").build());
        }
    }
}
