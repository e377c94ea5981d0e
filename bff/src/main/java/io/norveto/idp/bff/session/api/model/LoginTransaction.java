/*
 * Holds a pending login created by BeginLogin: a state digest, an expiry, and the transaction
 * value in exactly one form, sealed or plaintext. The constructors enforce that one-form rule, and
 * the accessors repeat the id and JSON annotations.
 */
package io.norveto.idp.bff.session.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.idp.bff.session.SessionProtection.SealedValue;
import io.norveto.idp.bff.session.api.LoginTransactionId;
import io.norveto.sdk.modeling.AutomaticModelHandling;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.EventPublication;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelPersistence;

import java.time.Instant;

@Model(
        name = "BffLoginTransaction",
        searchable = false,
        persistence = ModelPersistence.DOCUMENT,
        eventPublication = EventPublication.NEVER,
        cached = false,
        conflictPolicy = ModelConflictPolicy.FAIL,
        automaticHandling = AutomaticModelHandling.DISABLED)
public record LoginTransaction(
        @EntityId LoginTransactionId loginTransactionId,
        String stateDigest,
        Instant expiresAt,
        SealedValue protectedValue,
        @JsonInclude(JsonInclude.Include.NON_NULL) PlaintextValue plaintextValue) {

    /**
     * Rejects values that are both null or both set, the same rule that ApplicationSession
     * enforces.
     */
    public LoginTransaction {
        if ((protectedValue == null) == (plaintextValue == null)) {
            throw new IllegalArgumentException("Exactly one session storage form is required");
        }
    }

    /**
     * Sealed-only form: a null protectedValue fails the check above.
     */
    public LoginTransaction(LoginTransactionId id, String stateDigest, Instant expiresAt, SealedValue protectedValue) {
        this(id, stateDigest, expiresAt, protectedValue, null);
    }

    @EntityId
    @Override
    public LoginTransactionId loginTransactionId() {
        return loginTransactionId;
    }

    /**
     * Jackson leaves the field out when it is null, so sealed transactions serialize without it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Override
    public PlaintextValue plaintextValue() {
        return plaintextValue;
    }
}
