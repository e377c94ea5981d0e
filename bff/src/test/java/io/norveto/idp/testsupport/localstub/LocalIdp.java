/*
 * Starts the stub identity provider program on a free local port, configured through system
 * properties, and next to it a Norveto client named "token-exchange" whose TokenExchange handler
 * answers POST /oauth2/token. start must run before a test uses issuer or signingKey, and close
 * must run afterwards so the properties do not leak into later tests. TokenExchange answers only
 * the token-exchange grant itself and hands every other form to a fresh NorvetoIdpStub.
 */
package io.norveto.idp.testsupport.localstub;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.client.FormCodec;
import io.norveto.idp.client.TestBrowser;
import io.norveto.idp.client.TestTokens;
import io.norveto.idp.client.TokenValidationException;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.WebSocketClient;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The local identity provider program on a free port of this machine, signing with a key the tests know. It has no
 * token exchange, so a handler registered ahead of it answers that grant, computed from the request it gets, and
 * passes every other token request on to the provider.
 */
public final class LocalIdp implements AutoCloseable {
    public final String issuer;
    public final KeyPair signingKey;
    private final Norveto exchange;
    private final NorvetoIdpStubApp app;

    private LocalIdp(String issuer, KeyPair signingKey, Norveto exchange, NorvetoIdpStubApp app) {
        this.issuer = issuer;
        this.signingKey = signingKey;
        this.exchange = exchange;
        this.app = app;
    }

    public static LocalIdp start() throws Exception {
        // freePort picks the port before anything binds it; the same port serves as both the proxy
        // port and the issuer.
        int port = TestBrowser.freePort();
        var issuer = "http://localhost:" + port;
        var key = TestTokens.rsaKey();
        // All three properties are set before NorvetoIdpStubApp.start(), which is called last in
        // the return statement, and they stay set until close.
        System.setProperty("norveto.proxy.port", String.valueOf(port));
        System.setProperty("norveto.auth.external-base-url", issuer);
        // The private JWK of the same key pair that is exposed as signingKey, under the key id
        // "idp-key".
        System.setProperty("norveto.auth.stub.signing-private-jwk", TestTokens.jwk(key, "idp-key", true));
        var exchange = DefaultNorveto.builder().build(WebSocketClient.newInstance(
                WebSocketClient.ClientConfig.builder().name("token-exchange").build()));
        // Registered before the stub app starts, so the handler is already in place when the first
        // token request arrives.
        exchange.registerHandlers(new TokenExchange());
        return new LocalIdp(issuer, key, exchange, NorvetoIdpStubApp.start());
    }

    @Override
    public void close() {
        // The app is closed first, then the exchange client, and only then the properties are
        // cleared; a later start sets them again.
        app.close();
        exchange.close();
        System.clearProperty("norveto.proxy.port");
        System.clearProperty("norveto.auth.external-base-url");
        System.clearProperty("norveto.auth.stub.signing-private-jwk");
    }

    static final class TokenExchange {
        @HandlePost("/oauth2/token")
        WebResponse token(WebRequest request) {
            // A fresh stub per request, used both for plain token requests and for verifying the
            // subject token.
            var stub = new NorvetoIdpStub();
            // The payload is cast to raw bytes and decoded as a form; for repeated names the first
            // value wins.
            var form = FormCodec.decode(new String((byte[]) request.getPayload(), StandardCharsets.UTF_8));
            // Any other grant, or a form without grant_type, goes to the stub's own token endpoint
            // unchanged.
            if (!"urn:ietf:params:oauth:grant-type:token-exchange".equals(form.get("grant_type"))) {
                return stub.token(request);
            }
            try {
                // The subject token must be an access token from the stub's issuer for its
                // resource audience, valid right now with zero leeway.
                var subject = stub.verifyToken(new TokenValidationRequest(form.get("subject_token"), stub.issuer(),
                        List.of(stub.resourceAudience()), "access", Instant.now(), Duration.ZERO));
                // Builds the reply from the request: subject "alice" gives access token
                // "resource-token-of-alice", and the requested scope is echoed back with a
                // lifetime of 60 seconds.
                return WebResponse.builder().status(200).contentType("application/json").payload(JsonUtils.valueToTree(
                        Map.of("access_token", "resource-token-of-" + subject.subject(), "token_type", "Bearer",
                                "issued_token_type", "urn:ietf:params:oauth:token-type:access_token",
                                "expires_in", 60, "scope", form.get("scope")))).build();
            } catch (TokenValidationException rejected) {
                // A rejected subject token gives 400 with an invalid_grant body and no content
                // type set.
                return WebResponse.builder().status(400).payload("{\"error\":\"invalid_grant\"}").build();
            }
        }
    }
}
