/*
 * Runtime exception with a fixed message, no cause and suppression disabled.
 */
package io.norveto.idp.bff.session;

public final class SessionProtectionUnavailableException extends RuntimeException {
    public SessionProtectionUnavailableException() {
        super("Application session protection is temporarily unavailable", null, false, true);
    }
}
