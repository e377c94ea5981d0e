/*
 * Document-stored record of one accepted Edge context, created once through the Remember event and
 * searchable by retainUntil so expired proofs can be purged. The reference alias lets later socket
 * events load the proof by request reference. bindSocket produces the copy that records which
 * socket session claimed it.
 */
package io.norveto.idp.bff.edge;

import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.sdk.modeling.Alias;
import io.norveto.sdk.modeling.AutomaticModelHandling;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.EventPublication;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelPersistence;
import io.norveto.sdk.modeling.SearchSettings;
import io.norveto.sdk.persisting.eventsourcing.Apply;

import jakarta.annotation.Nullable;

import java.time.Instant;

/**
 * The FAIL conflict policy makes a concurrent write of the same proof fail its commit instead of
 * merging.
 */
@Model(name = "BffEdgeRequestProof", persistence = ModelPersistence.DOCUMENT,
        eventPublication = EventPublication.NEVER, cached = false,
        conflictPolicy = ModelConflictPolicy.FAIL, searchable = true,
        searchSettings = @SearchSettings(timestampPath = "retainUntil"),
        automaticHandling = AutomaticModelHandling.DISABLED)
public record EdgeRequestProof(
        @EntityId EdgeRequestId id,
        String applicationId,
        @Alias String reference,
        String origin,
        Instant acceptUntil,
        Instant retainUntil,
        boolean websocket,
        String socketId) {
    public record Remember(EdgeRequestId id, EdgeRequestProof proof) {
        @Apply(automaticHandling = AutomaticModelHandling.DISABLED)
        EdgeRequestProof apply(@Nullable EdgeRequestProof current) {
            // Any proof already under this id rejects the event, so each nonce can be remembered
            // only once.
            if (current != null) {
                throw new IllegalArgumentException("Replayed Edge context");
            }
            return proof;
        }
    }

    /**
     * Returns a copy with the socket id set and websocket forced true; the caller stores it
     * through compareAndSet.
     */
    public EdgeRequestProof bindSocket(String socketId) {
        return new EdgeRequestProof(id, applicationId, reference, origin, acceptUntil, retainUntil, true, socketId);
    }

    @EntityId
    public EdgeRequestId id() {
        return id;
    }

    @Alias
    public String reference() {
        return reference;
    }
}
