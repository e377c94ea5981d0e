package io.norveto.idp.bff.session;

/** Raised when the BFF cannot accept an unauthenticated or client-caused logout. */
public final class BffLogoutRejectedException extends RuntimeException {

    public BffLogoutRejectedException() {
        // Suppression is disabled and the stack trace stays writable.
        super("Logout request was rejected", null, false, true);
    }
}
