/*
 * Typed identifier for ApplicationSession models, wrapping a raw string id through the Id base
 * class.
 */
package io.norveto.idp.bff.session.api;

import io.norveto.idp.bff.session.api.model.ApplicationSession;
import io.norveto.sdk.modeling.Id;

public final class ApplicationSessionId extends Id<ApplicationSession> {
    public ApplicationSessionId(String id) {
        super(id);
    }
}
