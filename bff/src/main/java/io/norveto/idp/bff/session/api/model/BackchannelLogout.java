/*
 * Records an accepted backchannel logout by id. It keeps the evidence digest that later deliveries
 * with the same id must match, and the retainUntil instant fixed at the first acceptance.
 */
package io.norveto.idp.bff.session.api.model;

import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.idp.bff.session.api.BackchannelLogoutId;
import io.norveto.sdk.modeling.AutomaticModelHandling;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.EventPublication;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelPersistence;

import java.time.Instant;

@Model(
        name = "BffBackchannelLogout",
        searchable = false,
        persistence = ModelPersistence.DOCUMENT,
        eventPublication = EventPublication.NEVER,
        cached = false,
        conflictPolicy = ModelConflictPolicy.FAIL,
        automaticHandling = AutomaticModelHandling.DISABLED)
public record BackchannelLogout(@EntityId BackchannelLogoutId backchannelLogoutId,
                                String evidenceDigest,
                                Instant retainUntil) {
    @EntityId
    @Override
    public BackchannelLogoutId backchannelLogoutId() {
        return backchannelLogoutId;
    }
}
