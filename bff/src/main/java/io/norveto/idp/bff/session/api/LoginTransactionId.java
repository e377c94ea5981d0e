/*
 * Typed identifier for LoginTransaction models, passed by BeginLogin to the transaction it
 * creates.
 */
package io.norveto.idp.bff.session.api;

import io.norveto.idp.bff.session.api.model.LoginTransaction;
import io.norveto.sdk.modeling.Id;

public final class LoginTransactionId extends Id<LoginTransaction> {
    public LoginTransactionId(String id) {
        super(id);
    }
}
