/*
 * Typed identifier for RelyingPartySession models, which parent application sessions and carry
 * revocation state.
 */
package io.norveto.idp.bff.session.api;

import io.norveto.idp.bff.session.api.model.RelyingPartySession;
import io.norveto.sdk.modeling.Id;

public final class RelyingPartySessionId extends Id<RelyingPartySession> {
    public RelyingPartySessionId(String id) {
        super(id);
    }
}
