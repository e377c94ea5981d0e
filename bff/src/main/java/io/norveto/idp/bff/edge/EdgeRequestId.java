/*
 * Typed model identifier that ties an id string to EdgeRequestProof records.
 */
package io.norveto.idp.bff.edge;

import io.norveto.sdk.modeling.Id;

public final class EdgeRequestId extends Id<EdgeRequestProof> {
    public EdgeRequestId(String value) {
        super(value);
    }
}
