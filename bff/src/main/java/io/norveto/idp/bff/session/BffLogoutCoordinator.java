/*
 * Handles two kinds of logout and turns each into a store mutation. Back-channel logout screens
 * the compact token, validates it as a logout token for the configured issuer and client, and
 * passes its session id, token id, raw text and expiry to the session store. Local logout loads
 * the browser's session snapshot and checks that the stored binding, issuer and client match this
 * coordinator and that the request passes the mutation boundary using the stored CSRF handle. Only
 * then does it revoke the session, and every rejection surfaces as the same
 * BffLogoutRejectedException.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.norveto.idp.bff.session.api.SessionMutations;
import io.norveto.idp.client.JwksTokenValidator;
import io.norveto.idp.client.LogoutTokenClaims;
import io.norveto.idp.client.OidcTenantConfig;
import io.norveto.idp.client.TokenValidationException;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.sdk.Norveto;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Validates OIDC logout propagation and delegates every authorized lifecycle outcome to the bounded
 * BFF store.
 */
public final class BffLogoutCoordinator {

    private final OidcTenantConfig config;
    private final JwksTokenValidator validator;
    private final ModelBffSessionStore sessions;
    /**
     * Expected value of the payload's "binding" field; local logout refuses sessions stored under
     * any other binding.
     */
    private final String binding;

    BffLogoutCoordinator(OidcTenantConfig config, JwksTokenValidator validator, ModelBffSessionStore sessions,
                         String binding) {
        this.config = config;
        this.validator = validator;
        this.sessions = sessions;
        this.binding = binding;
    }

    /**
     * Revokes sessions named by a fully validated OIDC logout token.
     */
    public void backchannel(String compactToken) {
        // Only base64url characters and dots, 1 to 16384 of them, reach the validator, so null,
        // empty or whitespace-bearing input is refused without parsing.
        if (compactToken == null || !compactToken.matches("[A-Za-z0-9_.-]{1,16384}")) {
            throw new BffLogoutRejectedException();
        }
        try {
            LogoutTokenClaims claims = validator.validateLogout(new TokenValidationRequest(
                    compactToken, config.issuer(), List.of(config.clientId()), "logout",
                    Norveto.currentTime(), Duration.ofSeconds(30)), Duration.ofMinutes(5));
            // A token with no session id, or one already expired at this instant, names nothing
            // revocable and is refused.
            if (claims.sessionId().isEmpty()
                    || !claims.expiresAt().isAfter(Norveto.currentTime())) {
                throw new BffLogoutRejectedException();
            }
            sessions.acceptBackchannelLogout(
                    config.issuer(), config.clientId(), claims.sessionId(), claims.jwtId(), compactToken,
                    claims.expiresAt());
        } catch (TokenValidationException | SessionMutations.Unavailable failure) {
            // Validation failures and an unavailable store collapse into one rejection type, so
            // callers can't tell them apart.
            throw new BffLogoutRejectedException();
        }
    }

    /**
     * Revokes the browser session after checking its binding, tenant and the mutation boundary.
     */
    public boolean local(
            BrowserHandle cookie, BrowserSessionBoundary boundary, String method, List<String> origins,
            List<String> csrfHeaders, String fetchSite) {
        if (cookie == null) {
            return false;
        }
        // A missing or unknown cookie yields false rather than an exception.
        Optional<ModelBffSessionStore.SessionSnapshot> current = sessions.session(cookie);
        if (current.isEmpty()) {
            return false;
        }
        try (var snapshot = current.get()) {
            ObjectNode payload = BffProtocolValues.decode(snapshot.protectedValue());
            var csrf = BrowserHandle.parse(BffProtocolValues.text(payload, "csrf", 43))
                    .orElseThrow(BffLogoutRejectedException::new);
            // All four checks must pass before revocation, and the CSRF handle given to the
            // boundary comes from the stored payload, not from the request.
            if (!binding.equals(BffProtocolValues.text(payload, "binding", 64))
                    || !config.issuer().equals(BffProtocolValues.text(payload, "issuer", 2048))
                    || !config.clientId().equals(BffProtocolValues.text(payload, "client", 2048))
                    || !boundary.permitsMutation(method, origins, csrfHeaders, csrf, fetchSite)) {
                throw new BffLogoutRejectedException();
            }
            sessions.revokeSession(cookie);
            return true;
        } catch (BffLoginRejectedException e) {
            throw new BffLogoutRejectedException();
        }
    }
}
