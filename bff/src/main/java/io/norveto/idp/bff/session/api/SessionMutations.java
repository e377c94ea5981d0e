/*
 * Defines the commands on the session models as records whose @Apply methods build the next model,
 * mostly from the current one passed in. Application sessions sit under a relying-party session.
 * OpenSession creates that parent if it is absent. ClaimRefresh and then CompleteRefresh must run
 * in that order, and both are gated by active. Revoking the parent, directly or through an
 * accepted backchannel logout, blocks new opens under it and refreshes of its children.
 */
package io.norveto.idp.bff.session.api;

import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.idp.bff.session.SessionProtection.SealedValue;
import io.norveto.idp.bff.session.api.model.ApplicationSession;
import io.norveto.idp.bff.session.api.model.BackchannelLogout;
import io.norveto.idp.bff.session.api.model.LoginTransaction;
import io.norveto.idp.bff.session.api.model.PlaintextValue;
import io.norveto.idp.bff.session.api.model.RelyingPartySession;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.modeling.AutomaticModelHandling;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import jakarta.annotation.Nullable;

import java.time.Instant;

/** Commands that mutate the BFF session models. */
public final class SessionMutations {
    private SessionMutations() {
    }

    /**
     * The four-argument form stores only the sealed value, and LoginTransaction's constructor
     * rejects a command that carries both value forms or neither.
     */
    public record BeginLogin(LoginTransactionId loginTransactionId, String stateDigest, Instant expiresAt,
                             SealedValue value, PlaintextValue plaintextValue) {
        public BeginLogin(LoginTransactionId id, String stateDigest, Instant expiresAt, SealedValue value) {
            this(id, stateDigest, expiresAt, value, null);
        }

        @Apply(automaticHandling = AutomaticModelHandling.DISABLED)
        LoginTransaction apply() {
            return new LoginTransaction(loginTransactionId, stateDigest, expiresAt, value, plaintextValue);
        }
    }

    public record OpenSession(
            ApplicationSessionId applicationSessionId,
            RelyingPartySessionId relyingPartySessionId,
            Instant expiresAt,
            SealedValue value,
            PlaintextValue plaintextValue) {
        public OpenSession(ApplicationSessionId id, RelyingPartySessionId parent, Instant expiresAt, SealedValue value) {
            this(id, parent, expiresAt, value, null);
        }

        /**
         * An absent parent is created unrevoked and an existing one is kept unchanged. A revoked
         * parent throws, so no session opens under a revoked relying-party session.
         */
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED)
        RelyingPartySession open(@Nullable RelyingPartySession current) {
            if (current != null && current.revoked()) {
                throw new Unavailable();
            }
            return current == null ? new RelyingPartySession(relyingPartySessionId, false) : current;
        }

        /**
         * A new session starts at version 0 with no claim or deadline, so the first ClaimRefresh
         * must expect 0.
         */
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED)
        ApplicationSession apply() {
            return new ApplicationSession(
                    applicationSessionId, relyingPartySessionId, expiresAt, 0L, null, null, value, plaintextValue);
        }
    }

    public record ClaimRefresh(ApplicationSessionId applicationSessionId, long expectedVersion, String claim,
                               Instant now, Instant deadline) {
        /**
         * Reserves one refresh: the caller must quote the current version, and no claim may be
         * outstanding. Example: at version 4, expectedVersion 4 yields version 5 holding the
         * claim. A rival that also quotes 4 then fails the version check, and one that quotes 5
         * fails on the open claim.
         */
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED)
        ApplicationSession apply(@Nullable ApplicationSession current) {
            active(current, now);
            if (current.version() != expectedVersion || current.refreshClaim() != null) {
                throw new Unavailable();
            }
            return new ApplicationSession(applicationSessionId, current.relyingPartySessionId(),
                    current.expiresAt(), current.version() + 1L, claim, deadline, current.protectedValue(),
                    current.plaintextValue());
        }
    }

    public record CompleteRefresh(ApplicationSessionId applicationSessionId, String claim, Instant now,
                                  SealedValue value, PlaintextValue plaintextValue) {
        public CompleteRefresh(ApplicationSessionId id, String claim, Instant now, SealedValue value) {
            this(id, claim, now, value, null);
        }

        /**
         * Accepts only the outstanding claim, strictly before its deadline, with the new value in
         * the same form as the stored one, sealed or plaintext. With no claim outstanding, the
         * equals check fails. On success it clears the claim and bumps the version again, for
         * example from 5 to 6.
         */
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED)
        ApplicationSession apply(@Nullable ApplicationSession current) {
            active(current, now);
            if ((current.plaintextValue() == null) != (plaintextValue == null)
                    || !claim.equals(current.refreshClaim())
                    || !now.isBefore(current.refreshDeadline())) {
                throw new Unavailable();
            }
            return new ApplicationSession(applicationSessionId, current.relyingPartySessionId(),
                    current.expiresAt(), current.version() + 1L, null, null, value, plaintextValue);
        }
    }

    public record RevokeSession(ApplicationSessionId applicationSessionId) {
        /**
         * Returns null whatever the current state, so a repeated revoke gives the same outcome,
         * and the parent relying-party session is left as it is.
         */
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED, conflictPolicy = ModelConflictPolicy.RETRY)
        ApplicationSession apply(@Nullable ApplicationSession ignored) {
            return null;
        }
    }

    public record RevokeRelyingPartySession(RelyingPartySessionId relyingPartySessionId) {
        /**
         * Sets revoked to true regardless of the prior state, so repeating the command changes
         * nothing further.
         */
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED, conflictPolicy = ModelConflictPolicy.RETRY)
        RelyingPartySession apply(@Nullable RelyingPartySession ignored) {
            return new RelyingPartySession(relyingPartySessionId, true);
        }
    }

    public record AcceptBackchannelLogout(BackchannelLogoutId backchannelLogoutId,
                                          RelyingPartySessionId relyingPartySessionId,
                                          String evidenceDigest, Instant retainUntil) {
        /**
         * A repeated logout id passes only with the same evidence digest, and a different digest
         * under that id is rejected.
         */
        @AssertLegal
        void assertSameEvidence(@Nullable BackchannelLogout current) {
            if (current != null && !current.evidenceDigest().equals(evidenceDigest)) {
                throw new Unavailable();
            }
        }

        /**
         * An existing record is kept as it is, so the retainUntil from the first acceptance stands
         * on repeats.
         */
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED, conflictPolicy = ModelConflictPolicy.RETRY)
        BackchannelLogout record(@Nullable BackchannelLogout current) {
            return current == null ? new BackchannelLogout(backchannelLogoutId, evidenceDigest, retainUntil) : current;
        }

        @Apply(automaticHandling = AutomaticModelHandling.DISABLED, conflictPolicy = ModelConflictPolicy.RETRY)
        RelyingPartySession revoke(@Nullable RelyingPartySession ignored) {
            return new RelyingPartySession(relyingPartySessionId, true);
        }
    }

    /**
     * Every rejection in this class uses this one type and message, so it does not reveal whether
     * expiry, revocation, version or claim caused it.
     */
    public static final class Unavailable extends IllegalCommandException {
        public Unavailable() {
            super("Application session is unavailable");
        }
    }

    /**
     * Precondition for refreshes: the session must exist, and now must be strictly before
     * expiresAt, so now equal to expiresAt fails. The parent loaded through Norveto.loadGraph must
     * also exist and not be revoked.
     */
    private static void active(ApplicationSession current, Instant now) {
        if (current == null || !now.isBefore(current.expiresAt())) {
            throw new Unavailable();
        }
        RelyingPartySession parent = Norveto.loadGraph(current.relyingPartySessionId()).get();
        if (parent == null || parent.revoked()) {
            throw new Unavailable();
        }
    }
}
