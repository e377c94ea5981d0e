/*
 * ModelBffSessionStore catches this when opening a value and returns empty instead.
 */
package io.norveto.idp.bff.session;

public final class UnknownSessionKeyException extends RuntimeException {
    public UnknownSessionKeyException() {
        super("The session key is not present in the loaded key ring", null, false, true);
    }
}
