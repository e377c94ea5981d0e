/*
 * Keeps login transactions and application sessions as graph models whose ids are SHA-256 digests
 * of random browser handles, so a record is found only by presenting the handle. Each secret
 * payload is either sealed through SessionProtection, under a context naming purpose, record id
 * and expiry, or kept as a plaintext value in a store built by unencrypted(); readable() rejects
 * records whose shape does not match the store's mode. Writes pass through SessionCommitBoundary:
 * commit for plain mutations, conditional for one-time login consumption and the refresh
 * claim/complete pair. A refresh must be claimed with the session version from session() before
 * completeRefresh stores new material.
 */
package io.norveto.idp.bff.session;

import io.norveto.idp.bff.session.api.ApplicationSessionId;
import io.norveto.idp.bff.session.api.BackchannelLogoutId;
import io.norveto.idp.bff.session.api.LoginTransactionId;
import io.norveto.idp.bff.session.api.RelyingPartySessionId;
import io.norveto.idp.bff.session.api.SessionMutations;
import io.norveto.idp.bff.session.api.model.ApplicationSession;
import io.norveto.idp.bff.session.api.model.LoginTransaction;
import io.norveto.idp.bff.session.api.model.PlaintextValue;
import io.norveto.idp.bff.session.api.model.RelyingPartySession;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.Graph;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

/**
 * Authoritative browser-session store for login transactions and application sessions, optionally sealing payloads.
 */
public final class ModelBffSessionStore {
    /**
     * Binds login ids and is the application in login sealing contexts.
     */
    private final String application;
    /**
     * Namespace for session, relying-party and logout ids and for session sealing contexts; the
     * two-argument forms set it to the application.
     */
    private final String sessionContext;
    /**
     * Null only in stores from unencrypted(); payloads are then stored in plaintext.
     */
    private final SessionProtection protection;

    public ModelBffSessionStore(String application, SessionProtection protection) {
        this(application, application, protection);
    }

    public ModelBffSessionStore(String application, String sessionContext, SessionProtection protection) {
        // A null protection fails here, so only the unencrypted factories give a store without
        // sealing.
        this(application, sessionContext, Objects.requireNonNull(protection), true);
    }

    public static ModelBffSessionStore unencrypted(String application) {
        return unencrypted(application, application);
    }

    public static ModelBffSessionStore unencrypted(String application, String sessionContext) {
        return new ModelBffSessionStore(application, sessionContext, null, false);
    }

    private ModelBffSessionStore(String application, String sessionContext,
                                 SessionProtection protection, boolean protectedByDefault) {
        // Both bindings must be 1 to 128 letters, digits, dots, underscores or hyphens, since they
        // feed every id digest.
        if (application == null || !application.matches("[a-zA-Z0-9._-]{1,128}"))
            throw new IllegalArgumentException("A stable application binding is required");
        this.application = application;
        if (sessionContext == null || !sessionContext.matches("[a-zA-Z0-9._-]{1,128}"))
            throw new IllegalArgumentException("A stable session context is required");
        this.sessionContext = sessionContext;
        // The flag, not whether the argument is null, picks the mode.
        this.protection = protectedByDefault ? Objects.requireNonNull(protection) : null;
    }

    /**
     * The lifetime may be at most ten minutes. Two fresh handles are made: the cookie, whose
     * digest is the record id, and the callback state, stored only as a digest.
     */
    public PendingLogin beginLogin(SecretValue transaction, Duration lifetime) {
        bounded(lifetime, Duration.ofMinutes(10));
        var cookie = BrowserHandle.create();
        var state = BrowserHandle.create();
        var id = loginId(cookie);
        var expiresAt = Norveto.currentTime().plus(lifetime);
        // consumeLogin must rebuild this exact context (purpose, id, expiry) to open the value.
        var sealed = protection != null
                ? protection.seal(context("login", id.toString(), expiresAt), transaction) : null;
        SessionCommitBoundary.commit(new SessionMutations.BeginLogin(
                id, digest(state.reveal()), expiresAt, sealed, plaintext(transaction)));
        return new PendingLogin(cookie, state, expiresAt);
    }

    /**
     * Yields the transaction secret at most once, and only for the matching state before expiry.
     */
    public Optional<SecretValue> consumeLogin(BrowserHandle cookie, BrowserHandle state) {
        var id = loginId(cookie);
        Graph<LoginTransaction> graph = Norveto.loadCurrentGraph(id);
        LoginTransaction current = graph.get();
        // Expiry is exclusive: at exactly expiresAt the login is already rejected.
        if (current == null || !current.stateDigest().equals(digest(state.reveal())) ||
                !Norveto.currentTime().isBefore(current.expiresAt()))
            return Optional.empty();
        // The record is cleared before its value is opened, so the transaction is spent even if
        // the shape check or key lookup below fails; a lost race or conflict yields empty.
        if (!SessionCommitBoundary.conditional(() -> graph.compareAndSet(null)))
            return Optional.empty();
        if (!readable(current.protectedValue(), current.plaintextValue()))
            return Optional.empty();
        try {
            return Optional.of(open(context("login", id.toString(), current.expiresAt()),
                    current.protectedValue(), current.plaintextValue()));
        } catch (UnknownSessionKeyException rejected) {
            return Optional.empty();
        }
    }

    /**
     * Sessions last at most 24 hours and hang off a relying-party parent derived from issuer,
     * client and sid; only the cookie is returned.
     */
    public BrowserHandle openSession(String issuer, String client, String sid, SecretValue material,
                                     Duration lifetime) {
        bounded(lifetime, Duration.ofHours(24));
        var cookie = BrowserHandle.create();
        var id = sessionId(cookie);
        var parent = relyingPartyId(issuer, client, sid);
        var expiresAt = Norveto.currentTime().plus(lifetime);
        var sealed = protection != null
                ? protection.seal(context("session", id.toString(), expiresAt), material) : null;
        SessionCommitBoundary.commit(new SessionMutations.OpenSession(
                id, parent, expiresAt, sealed, plaintext(material)));
        return cookie;
    }

    /**
     * The snapshot carries the version that claimRefresh expects; closing it zeroes the opened
     * secret.
     */
    public Optional<SessionSnapshot> session(BrowserHandle cookie) {
        var current = activeSession(cookie);
        try {
            return current.map(session -> new SessionSnapshot(session.version(), session.expiresAt(),
                    session.refreshClaim() != null,
                    open(context("session", session.applicationSessionId().toString(), session.expiresAt()),
                            session.protectedValue(), session.plaintextValue())));
        } catch (UnknownSessionKeyException rejected) {
            return Optional.empty();
        }
    }

    /**
     * The timeout may be at most one minute; the claim is conditional on expectedVersion, so a
     * stale version or conflict gives empty.
     */
    public Optional<RefreshClaim> claimRefresh(BrowserHandle cookie, long expectedVersion, Duration timeout) {
        bounded(timeout, Duration.ofMinutes(1));
        var current = activeSession(cookie);
        if (current.isEmpty()) return Optional.empty();
        var claim = Norveto.generateId();
        var now = Norveto.currentTime();
        var deadline = now.plus(timeout);
        if (!SessionCommitBoundary.conditional(new SessionMutations.ClaimRefresh(
                sessionId(cookie), expectedVersion, claim, now, deadline))) return Optional.empty();
        // Keeps the session's current expiry so completeRefresh seals under the same context
        // session() opens with.
        return Optional.of(new RefreshClaim(cookie, claim, current.get().expiresAt(), deadline));
    }

    /**
     * Reseals with the claim's original expiry, so a refresh does not extend the session; false
     * when the mutation is unavailable or conflicts.
     */
    public boolean completeRefresh(RefreshClaim claim, SecretValue material) {
        Objects.requireNonNull(claim);
        var id = sessionId(claim.cookie());
        var sealed = protection != null
                ? protection.seal(context("session", id.toString(), claim.expiresAt()), material) : null;
        return SessionCommitBoundary.conditional(new SessionMutations.CompleteRefresh(
                id, claim.claim(), Norveto.currentTime(), sealed, plaintext(material)));
    }

    public void revokeSession(BrowserHandle cookie) {
        SessionCommitBoundary.commit(new SessionMutations.RevokeSession(sessionId(cookie)));
    }

    /**
     * activeSession rejects any session whose parent is revoked or missing.
     */
    public void revokeRelyingPartySession(String issuer, String client, String sid) {
        SessionCommitBoundary.commit(new SessionMutations.RevokeRelyingPartySession(
                relyingPartyId(issuer, client, sid)));
    }

    /**
     * Only a digest of the compact token is stored.
     */
    void acceptBackchannelLogout(String issuer, String client, String sid, String jwtId,
                                 String compactToken, Instant expiresAt) {
        SessionCommitBoundary.commit(new SessionMutations.AcceptBackchannelLogout(
                logoutId(issuer, client, jwtId), relyingPartyId(issuer, client, sid),
                digest(compactToken), expiresAt));
    }

    /**
     * The same issuer, client and token id always give the same id within one session context.
     */
    BackchannelLogoutId logoutId(String issuer, String client, String jwtId) {
        return new BackchannelLogoutId("bff-logout-" + digest(sessionContext, issuer, client, jwtId));
    }

    /**
     * Empty when the record is absent, has the wrong shape, is expired, or has a refresh deadline
     * that has passed, or when its parent is missing or revoked.
     */
    private Optional<ApplicationSession> activeSession(BrowserHandle cookie) {
        Graph<ApplicationSession> graph = Norveto.loadGraph(sessionId(cookie));
        ApplicationSession current = graph.get();
        var now = Norveto.currentTime();
        if (current == null || !readable(current.protectedValue(), current.plaintextValue()) ||
                !now.isBefore(current.expiresAt()) ||
                (current.refreshDeadline() != null && !now.isBefore(current.refreshDeadline())))
            return Optional.empty();
        RelyingPartySession parent = Norveto.loadModel(current.relyingPartySessionId()).get();
        return parent == null || parent.revoked() ? Optional.empty() : Optional.of(current);
    }

    /**
     * Null in protected mode, so no plaintext copy is written.
     */
    private PlaintextValue plaintext(SecretValue value) {
        return protection == null ? PlaintextValue.from(value) : null;
    }

    private boolean readable(SessionProtection.SealedValue sealed,
                             PlaintextValue plaintext) {
        // Exactly one of the two must be present, and it must be the one for this mode, so records
        // written in the other mode are unreadable.
        return protection == null ? sealed == null && plaintext != null : sealed != null && plaintext == null;
    }

    private SecretValue open(SessionProtection.Context context, SessionProtection.SealedValue sealed,
                             PlaintextValue plaintext) {
        return protection == null ? plaintext.open() : protection.open(context, sealed);
    }

    /**
     * Login contexts use the application and session contexts use sessionContext, so stores
     * sharing a session context but with different applications share sessions, not logins.
     */
    private SessionProtection.Context context(String purpose, String id, Instant expiresAt) {
        return new SessionProtection.Context("login".equals(purpose) ? application : sessionContext,
                purpose, id, expiresAt);
    }

    LoginTransactionId loginId(BrowserHandle cookie) {
        return new LoginTransactionId("bff-login-" + digest(application, cookie.reveal()));
    }

    ApplicationSessionId sessionId(BrowserHandle cookie) {
        return new ApplicationSessionId("bff-session-" + digest(sessionContext, cookie.reveal()));
    }

    /**
     * Each part must be non-blank and at most 2048 characters.
     */
    private RelyingPartySessionId relyingPartyId(String issuer, String client, String sid) {
        for (var value : new String[]{issuer, client, sid})
            if (value == null || value.isBlank() || value.length() > 2048)
                throw new IllegalArgumentException("Invalid RP binding");
        return new RelyingPartySessionId("bff-rp-" + digest(sessionContext, issuer, client, sid));
    }

    private static String digest(String... parts) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (var part : parts) {
                var bytes = part.getBytes(StandardCharsets.UTF_8);
                // Each part is prefixed by its 4-byte big-endian length, so ("ab","c") and
                // ("a","bc") digest differently; the result is 64 lowercase hex characters.
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable");
        }
    }

    /**
     * Accepts (0, maximum]: exactly ten minutes passes for a login, one nanosecond more fails.
     */
    private static void bounded(Duration value, Duration maximum) {
        if (value == null || value.isZero() || value.isNegative() || value.compareTo(maximum) > 0)
            throw new IllegalArgumentException("Invalid application-session lifetime");
    }

    public record PendingLogin(BrowserHandle cookie, BrowserHandle callbackState, Instant expiresAt) {}
    public record SessionSnapshot(long version, Instant expiresAt, boolean refreshInProgress, SecretValue protectedValue)
            implements AutoCloseable {
        @Override public void close() { protectedValue.close(); }
    }
    public record RefreshClaim(BrowserHandle cookie, String claim, Instant expiresAt, Instant deadline) {}
}
