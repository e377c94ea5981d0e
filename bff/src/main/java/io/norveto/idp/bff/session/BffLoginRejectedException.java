/*
 * Fixed-message unchecked rejection with no cause and suppression disabled, so every failure looks
 * identical.
 */
package io.norveto.idp.bff.session;

/** Indicates non-oracular callback rejection. */
public final class BffLoginRejectedException extends RuntimeException {
    public BffLoginRejectedException() {
        super("Login could not be completed; start a new login", null, false, true);
    }
}
