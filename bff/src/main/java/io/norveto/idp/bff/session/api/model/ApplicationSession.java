/*
 * Stores one application session: its parent relying-party session, expiry, a version counter, an
 * optional in-flight refresh claim with its deadline, and the session value in exactly one of two
 * forms, sealed or plaintext. SessionMutations creates it at version 0 and replaces it whole on
 * each refresh step.
 */
package io.norveto.idp.bff.session.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.idp.bff.session.SessionProtection.SealedValue;
import io.norveto.idp.bff.session.api.ApplicationSessionId;
import io.norveto.idp.bff.session.api.RelyingPartySessionId;
import io.norveto.sdk.modeling.AutomaticModelHandling;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.EventPublication;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelPersistence;
import io.norveto.sdk.modeling.Parent;

import java.time.Instant;

@Model(
        name = "BffApplicationSession",
        searchable = false,
        persistence = ModelPersistence.DOCUMENT,
        eventPublication = EventPublication.NEVER,
        cached = false,
        conflictPolicy = ModelConflictPolicy.FAIL,
        automaticHandling = AutomaticModelHandling.DISABLED)
public record ApplicationSession(
        @EntityId ApplicationSessionId applicationSessionId,
        @Parent RelyingPartySessionId relyingPartySessionId,
        Instant expiresAt,
        long version,
        String refreshClaim,
        Instant refreshDeadline,
        SealedValue protectedValue,
        @JsonInclude(JsonInclude.Include.NON_NULL) PlaintextValue plaintextValue) {

    /**
     * Throws when both storage forms are null or both are set, so every instance carries exactly
     * one value.
     */
    public ApplicationSession {
        if ((protectedValue == null) == (plaintextValue == null)) {
            throw new IllegalArgumentException("Exactly one session storage form is required");
        }
    }

    /**
     * Sealed-only form: a null protectedValue here fails the compact constructor's check.
     */
    public ApplicationSession(ApplicationSessionId id, RelyingPartySessionId parent, Instant expiresAt,
                              long version, String refreshClaim, Instant refreshDeadline,
                              SealedValue protectedValue) {
        this(id, parent, expiresAt, version, refreshClaim, refreshDeadline, protectedValue, null);
    }

    @EntityId
    @Override
    public ApplicationSessionId applicationSessionId() {
        return applicationSessionId;
    }

    @Parent
    @Override
    public RelyingPartySessionId relyingPartySessionId() {
        return relyingPartySessionId;
    }

    /**
     * Jackson omits plaintextValue from the JSON when it is null, so sealed sessions are written
     * without that field.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Override
    public PlaintextValue plaintextValue() {
        return plaintextValue;
    }
}
