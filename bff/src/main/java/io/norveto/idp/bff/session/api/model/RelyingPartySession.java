/*
 * Tracks a relying-party session as an id plus a revoked flag. OpenSession creates it unrevoked,
 * the revoke commands set the flag, and no command in SessionMutations clears it.
 */
package io.norveto.idp.bff.session.api.model;

import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.idp.bff.session.api.RelyingPartySessionId;
import io.norveto.sdk.modeling.AutomaticModelHandling;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.EventPublication;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelPersistence;

@Model(
        name = "BffRelyingPartySession",
        searchable = false,
        persistence = ModelPersistence.DOCUMENT,
        eventPublication = EventPublication.NEVER,
        cached = false,
        conflictPolicy = ModelConflictPolicy.FAIL,
        automaticHandling = AutomaticModelHandling.DISABLED)
public record RelyingPartySession(@EntityId RelyingPartySessionId relyingPartySessionId, boolean revoked) {
    @EntityId
    @Override
    public RelyingPartySessionId relyingPartySessionId() {
        return relyingPartySessionId;
    }
}
