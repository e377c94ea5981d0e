/*
 * Serves an authenticated browser session's identity and access token, refreshing tokens shortly
 * before they lapse. access(cookie) loads the store snapshot and validates the protected payload,
 * then either returns it or runs refresh, which claims the session version in the store so that
 * one refresh runs at a time. A concurrent caller gets SessionRefreshInProgressException, which
 * the timed overload retries. resourceAccess uses the timed lookup to exchange the access token
 * and re-checks the session afterwards; the returned records own secret bytes and must be closed.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.norveto.idp.client.JwksTokenValidator;
import io.norveto.idp.client.JwtClaims;
import io.norveto.idp.client.OidcClient;
import io.norveto.idp.client.OidcDependencyUnavailableException;
import io.norveto.idp.client.TokenValidationException;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.sdk.Norveto;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Exposes authenticated browser-session identity with single-flight proactive access-token refresh.
 */
public final class BffSessionCoordinator {

    /**
     * Lease length passed to the store when claiming a refresh.
     */
    private static final Duration REFRESH_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Tokens or renewal deadlines falling within this margin of now trigger a refresh.
     */
    private static final Duration REFRESH_AHEAD = Duration.ofSeconds(30);

    private final OidcClient client;
    private final JwksTokenValidator validator;
    private final ModelBffSessionStore sessions;
    /**
     * Expected "binding" value; the instance-level payload check refuses payloads carrying any
     * other.
     */
    private final String binding;

    BffSessionCoordinator(OidcClient client, JwksTokenValidator validator, ModelBffSessionStore sessions,
                          String binding) {
        this.client = client;
        this.validator = validator;
        this.sessions = sessions;
        this.binding = binding;
    }

    /**
     * Returns the browser session, first refreshing tokens that are due within 30 seconds when a refresh
     * token is available.
     */
    public Optional<SessionAccess> access(BrowserHandle cookie) {
        if (cookie == null) {
            return Optional.empty();
        }
        var current = sessions.session(cookie);
        if (current.isEmpty()) {
            return Optional.empty();
        }
        try (var snapshot = current.get()) {
            // Another caller holds the refresh claim, and this signal lets the timed overload wait
            // instead of serving tokens about to be replaced.
            if (snapshot.refreshInProgress()) {
                throw new SessionRefreshInProgressException();
            }
            var payload = sessionPayload(snapshot.protectedValue());
            var now = Norveto.currentTime();
            var tokenExpiry = BffProtocolValues.time(payload, "accessExpiresAt");
            var refreshToken = payload.path("refreshToken").asText("");
            var renewBefore = payload.has("renewBefore")
                    ? BffProtocolValues.time(payload, "renewBefore") : null;
            // Example: at now 1000 with accessExpiresAt 1020, 1020 is not after 1030, so a refresh
            // is due; when renewBefore is present, the same 30-second test applies to it.
            boolean needsRefresh = !tokenExpiry.isAfter(now.plus(REFRESH_AHEAD))
                    || renewBefore != null && !renewBefore.isAfter(now.plus(REFRESH_AHEAD));
            // Without a refresh token the session is still served until its real expiry, so the
            // token above keeps working until 1020.
            if (needsRefresh && !refreshToken.isEmpty()) {
                return refresh(cookie, snapshot.version(), payload);
            }
            boolean usable = tokenExpiry.isAfter(now)
                    && (renewBefore == null || renewBefore.isAfter(now));
            if (!usable) {
                return Optional.empty();
            }
            return Optional.of(access(payload, snapshot.expiresAt()));
        } catch (BffLoginRejectedException | TokenValidationException rejected) {
            return Optional.empty();
        }
    }

    /**
     * Retries while another refresh of the same session is in progress, for at most the given wait.
     */
    public Optional<SessionAccess> access(BrowserHandle cookie, Duration refreshWait) {
        // The wait is capped at ten seconds; Duration.ZERO means one attempt, and an in-progress
        // refresh then throws at once because the deadline has already passed.
        if (refreshWait.isNegative() || refreshWait.compareTo(Duration.ofSeconds(10)) > 0) {
            throw new IllegalArgumentException("Refresh wait must be between zero and ten seconds");
        }
        long deadline = System.nanoTime() + refreshWait.toNanos();
        while (true) {
            try {
                return access(cookie);
            } catch (SessionRefreshInProgressException inProgress) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw inProgress;
                }
                try {
                    // Polls every 25 ms or less, so an 8-second wait allows roughly 320 attempts.
                    TimeUnit.NANOSECONDS.sleep(Math.min(remaining, 25_000_000));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and gives up with the in-progress signal rather
                    // than swallowing the interruption.
                    Thread.currentThread().interrupt();
                    throw inProgress;
                }
            }
        }
    }

    /**
     * Reads client-authoritative identity without touching access or refresh tokens.
     */
    public static Optional<SessionIdentity> readIdentity(
            ModelBffSessionStore sessions, BrowserHandle cookie, String issuer) {
        // Static and token-free: it checks payload structure and the given issuer only, not this
        // coordinator's binding or client, and returns no access or refresh token.
        if (cookie == null) {
            return Optional.empty();
        }
        var current = sessions.session(cookie);
        if (current.isEmpty()) {
            return Optional.empty();
        }
        try (var snapshot = current.get()) {
            var payload = sessionPayload(snapshot.protectedValue(), issuer);
            return Optional.of(new SessionIdentity(
                    BffProtocolValues.text(payload, "issuer", 2048),
                    BffProtocolValues.text(payload, "client", 2048),
                    BffProtocolValues.text(payload, "subject", 2048),
                    BrowserHandle.parse(BffProtocolValues.text(payload, "csrf", 43))
                            .orElseThrow(BffLoginRejectedException::new),
                    identityClaims(payload)));
        } catch (BffLoginRejectedException rejected) {
            return Optional.empty();
        }
    }

    /**
     * Exchanges the session's access token for a downstream resource token and returns it only if the
     * session still belongs to the same issuer, subject and sid afterwards. The token is not stored.
     */
    public Optional<ResourceAccess> resourceAccess(
            BrowserHandle cookie, OidcClient.ResourceTokenRequest request) {
        // Up to 8 seconds of waiting lets a concurrent refresh finish, so the exchange uses the
        // current access token.
        var available = access(cookie, Duration.ofSeconds(8));
        if (available.isEmpty()) {
            return Optional.empty();
        }
        byte[] subject = null;
        try (var session = available.get()) {
            // The access token is copied into subject so that the finally block can zero the copy
            // on every exit path.
            subject = session.accessToken().copy();
            var requestedAt = Norveto.currentTime();
            var response = client.exchangeToken(new String(subject, StandardCharsets.UTF_8), request);
            // With a ZERO wait, a refresh that started in the meantime propagates
            // SessionRefreshInProgressException instead of waiting.
            var current = access(cookie, Duration.ZERO);
            if (current.isEmpty()) {
                return Optional.empty();
            }
            try (var checked = current.get()) {
                // If the session's issuer, subject or sid changed during the exchange, the new
                // token is discarded.
                if (!session.issuer().equals(checked.issuer())
                        || !session.subject().equals(checked.subject())
                        || !session.sid().equals(checked.sid())) {
                    return Optional.empty();
                }
                // The lifetime counts from before the exchange call, so time spent in the call
                // shortens it; a token already stale on arrival is treated as a dependency
                // failure.
                if (!requestedAt.plusSeconds(response.expiresIn()).isAfter(Norveto.currentTime())) {
                    throw new OidcDependencyUnavailableException();
                }
                var token = response.accessToken().getBytes(StandardCharsets.UTF_8);
                try {
                    return Optional.of(new ResourceAccess(session.issuer(), session.subject(),
                            new SecretValue(token),
                            requestedAt.plusSeconds(response.expiresIn())));
                } finally {
                    Arrays.fill(token, (byte) 0);
                }
            }
        } finally {
            if (subject != null) {
                Arrays.fill(subject, (byte) 0);
            }
        }
    }

    /** Downstream resource token bound to one authenticated subject. */
    public record ResourceAccess(
            String issuer, String subject, SecretValue accessToken, Instant expiresAt) implements AutoCloseable {
        @Override
        public void close() {
            accessToken.close();
        }
        @Override
        @JsonValue
        public String toString() {
            return "ResourceAccess[redacted]";
        }
    }

    private Optional<SessionAccess> refresh(BrowserHandle cookie, long version, ObjectNode previous) {
        // The version ties the claim to the snapshot just read; if the store refuses, another
        // refresh is running or the session changed, and the caller sees the in-progress signal.
        var claim = sessions.claimRefresh(cookie, version, REFRESH_TIMEOUT)
                .orElseThrow(SessionRefreshInProgressException::new);
        var requestedAt = Norveto.currentTime();
        var response = client.refreshTokens(BffProtocolValues.text(previous, "refreshToken", 12_288));
        // The ID token is optional in a refresh response; as the puts below show, an absent ID or
        // refresh token leaves the stored one in place.
        var rotated = BffProtocolValues.tokens(response.json(), false);
        var receivedAt = Norveto.currentTime();
        if (!rotated.id().isEmpty()) {
            validateRefreshedIdentity(rotated, previous, requestedAt, receivedAt);
        }
        // Expiry counts from receipt: receivedAt 1000 with expires_in 300 stores accessExpiresAt
        // 1300.
        var replacement = previous.deepCopy()
                .put("accessToken", rotated.access())
                .put("accessExpiresAt", receivedAt.plusSeconds(rotated.lifetime()).getEpochSecond());
        if (previous.has("renewalSeconds")) {
            var seconds = previous.path("renewalSeconds").asLong();
            // renewalSeconds must lie between 1 and 86400; a non-numeric value reads as 0 through
            // asLong and is rejected.
            if (seconds < 1 || seconds > Duration.ofHours(24).toSeconds()) {
                throw new BffLoginRejectedException();
            }
            replacement.put("renewBefore", receivedAt.plusSeconds(seconds).getEpochSecond());
        }
        if (!rotated.id().isEmpty()) {
            replacement.put("idToken", rotated.id());
        }
        if (!rotated.refresh().isEmpty()) {
            replacement.put("refreshToken", rotated.refresh());
        }
        try (var protectedValue = BffProtocolValues.encode(replacement)) {
            // The store decides whether the claim still holds; false means the rotated tokens were
            // not saved and no session is returned.
            if (!sessions.completeRefresh(claim, protectedValue)) {
                return Optional.empty();
            }
        }
        // Re-reads the store so the caller gets what was actually saved, not the locally built
        // replacement.
        var latest = sessions.session(cookie);
        if (latest.isEmpty()) {
            return Optional.empty();
        }
        try (var snapshot = latest.get()) {
            if (snapshot.refreshInProgress()) {
                throw new SessionRefreshInProgressException();
            }
            var payload = sessionPayload(snapshot.protectedValue());
            return BffProtocolValues.time(payload, "accessExpiresAt").isAfter(Norveto.currentTime())
                    ? Optional.of(access(payload, snapshot.expiresAt())) : Optional.empty();
        }
    }

    /**
     * Requires the refreshed ID token to describe the same login: the same subject, sid and
     * audience set as recorded, an unchanged azp, and nonce and auth_time, when present, equal to
     * the originals. Issued-at must not precede the original iat nor fall more than 30 seconds
     * before the request, so requestedAt 1000 rejects an iat of 960. The at_hash check against the
     * new access token runs last.
     */
    private void validateRefreshedIdentity(
            BffProtocolValues.TokenValues tokens, ObjectNode previous,
            Instant requestedAt, Instant now) {
        JwtClaims identity = validator.validate(new TokenValidationRequest(
                tokens.id(), client.config().issuer(),
                List.of(client.config().clientId()), "id", now, Duration.ofSeconds(30)));
        var original = previous.path("login");
        boolean same = identity.subject().equals(BffProtocolValues.text(previous, "subject", 2048))
                && BffProtocolValues.text(identity.json(), "sid", 2048)
                .equals(BffProtocolValues.text(previous, "sid", 2048))
                && new HashSet<>(identity.audiences()).equals(audiences(original.path("aud")))
                && identity.expiresAt().isAfter(Norveto.currentTime())
                && !identity.issuedAt().isBefore(BffProtocolValues.time(original, "iat"))
                && !identity.issuedAt().isBefore(requestedAt.minusSeconds(30))
                && identity.json().path("azp").equals(original.path("azp"))
                && (!identity.json().has("nonce") || BffProtocolValues.equal(
                BffProtocolValues.text(identity.json(), "nonce", 43),
                BffProtocolValues.text(original, "nonce", 43)))
                && (!identity.json().has("auth_time") || BffProtocolValues.time(identity.json(), "auth_time")
                .equals(BffProtocolValues.time(original, "auth_time")));
        if (!same) {
            throw new BffLoginRejectedException();
        }
        BffProtocolValues.verifyAccessHash(tokens.id(), identity.json(), tokens.access());
    }

    /**
     * Adds a check that the payload's binding and client equal this coordinator's to the
     * structural check.
     */
    private ObjectNode sessionPayload(SecretValue value) {
        var payload = sessionPayload(value, client.config().issuer());
        if (!binding.equals(BffProtocolValues.text(payload, "binding", 64))
                || !client.config().clientId().equals(BffProtocolValues.text(payload, "client", 2048))) {
            throw new BffLoginRejectedException();
        }
        return payload;
    }

    /**
     * Requires payload version 2 and a matching non-null issuer, then reads each required field so
     * that a missing or malformed one rejects the whole session. refreshToken must be text but may
     * be empty, which means no refresh is possible. The login record must hold a nonce, an iat and
     * an aud list containing the payload's client.
     */
    private static ObjectNode sessionPayload(SecretValue value, String issuer) {
        var payload = BffProtocolValues.decode(value);
        if (!payload.path("version").isInt()
                || payload.path("version").intValue() != 2
                || issuer == null
                || !issuer.equals(BffProtocolValues.text(payload, "issuer", 2048))) {
            throw new BffLoginRejectedException();
        }
        BffProtocolValues.text(payload, "binding", 64);
        var clientId = BffProtocolValues.text(payload, "client", 2048);
        BffProtocolValues.text(payload, "subject", 2048);
        BffProtocolValues.text(payload, "sid", 2048);
        if (BrowserHandle.parse(BffProtocolValues.text(payload, "csrf", 43)).isEmpty()) {
            throw new BffLoginRejectedException();
        }
        BffProtocolValues.token(payload, "accessToken", true);
        BffProtocolValues.token(payload, "idToken", true);
        if (!payload.path("refreshToken").isTextual()) {
            throw new BffLoginRejectedException();
        }
        if (!payload.path("refreshToken").asText().isEmpty()) {
            BffProtocolValues.token(payload, "refreshToken", true);
        }
        var original = payload.path("login");
        if (BrowserHandle.parse(BffProtocolValues.text(original, "nonce", 43)).isEmpty()
                || !audiences(original.path("aud")).contains(clientId)) {
            throw new BffLoginRejectedException();
        }
        BffProtocolValues.time(original, "iat");
        return payload;
    }

    /**
     * Accepts 1 to 16 non-blank strings; duplicates collapse in the set, so ["a","a"] equals ["a"]
     * when audiences are compared.
     */
    private static HashSet<String> audiences(JsonNode array) {
        if (!array.isArray() || array.isEmpty() || array.size() > 16) {
            throw new BffLoginRejectedException();
        }
        var values = new ArrayList<String>();
        for (var value : array) {
            if (!value.isTextual() || value.asText().isBlank()) {
                throw new BffLoginRejectedException();
            }
            values.add(value.asText());
        }
        return new HashSet<>(values);
    }

    /**
     * Token text was limited to printable ASCII when the payload was checked, so US-ASCII encoding
     * loses nothing; the temporary byte array is zeroed once the SessionAccess is built.
     */
    private static SessionAccess access(ObjectNode payload, Instant expiresAt) {
        var claims = identityClaims(payload);
        var bytes = BffProtocolValues.text(payload, "accessToken", 12_288)
                .getBytes(StandardCharsets.US_ASCII);
        try {
            return new SessionAccess(
                    BffProtocolValues.text(payload, "issuer", 2048),
                    BffProtocolValues.text(payload, "client", 2048),
                    BffProtocolValues.text(payload, "subject", 2048),
                    BffProtocolValues.text(payload, "sid", 2048),
                    BrowserHandle.parse(BffProtocolValues.text(payload, "csrf", 43))
                            .orElseThrow(BffLoginRejectedException::new),
                    new SecretValue(bytes),
                    BffProtocolValues.time(payload, "accessExpiresAt"),
                    expiresAt,
                    claims);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Reads the claims from the second segment of the stored ID token without checking its
     * signature, and accepts them only when iss and sub equal the payload's issuer and subject.
     * Any decode failure rejects, including a token with no second segment.
     */
    private static JsonNode identityClaims(ObjectNode payload) {
        try {
            var claims = BffProtocolValues.JSON.readTree(
                    Base64.getUrlDecoder().decode(BffProtocolValues.text(payload, "idToken", 12_288)
                            .split("\\.")[1]));
            if (!claims.isObject()
                    || !payload.path("issuer").equals(claims.path("iss"))
                    || !payload.path("subject").equals(claims.path("sub"))) {
                throw new BffLoginRejectedException();
            }
            return claims;
        } catch (Exception invalid) {
            throw new BffLoginRejectedException();
        }
    }

    /**
     * Current browser-session authority. Access-token bytes are owned separately and zeroized.
     */
    public record SessionAccess(
            String issuer, String client, String subject, String sid, BrowserHandle csrf,
            SecretValue accessToken, Instant accessExpiresAt, Instant expiresAt, JsonNode identityClaims)
            implements AutoCloseable {
        /**
         * Copies the claims on the way in and on the way out, so neither the creator nor callers
         * can change what the record holds.
         */
        public SessionAccess {
            identityClaims = identityClaims.deepCopy();
        }
        @Override
        public JsonNode identityClaims() {
            return identityClaims.deepCopy();
        }
        @Override
        public void close() {
            // Closing releases the access-token secret; callers use try-with-resources, as
            // resourceAccess does.
            accessToken.close();
        }
        @Override
        @JsonValue
        public String toString() {
            return "SessionAccess[redacted]";
        }
    }

    /** Authenticated browser identity without shared secrets. */
    public record SessionIdentity(
            String issuer, String client, String subject, BrowserHandle csrf, JsonNode claims) {
        public SessionIdentity {
            // Applies the same defensive copying as SessionAccess; this record carries no token.
            claims = claims.deepCopy();
        }
        @Override
        public JsonNode claims() {
            return claims.deepCopy();
        }
        @Override
        @JsonValue
        public String toString() {
            return "SessionIdentity[redacted]";
        }
    }
}
