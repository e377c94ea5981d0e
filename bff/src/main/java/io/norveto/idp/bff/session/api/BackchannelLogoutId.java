/*
 * Typed identifier for BackchannelLogout records, used by AcceptBackchannelLogout as the record
 * key.
 */
package io.norveto.idp.bff.session.api;

import io.norveto.idp.bff.session.api.model.BackchannelLogout;
import io.norveto.sdk.modeling.Id;

public final class BackchannelLogoutId extends Id<BackchannelLogout> {
    public BackchannelLogoutId(String id) {
        super(id);
    }
}
