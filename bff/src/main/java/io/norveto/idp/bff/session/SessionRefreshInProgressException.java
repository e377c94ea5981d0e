/*
 * Runtime exception with a fixed message, no cause and suppression disabled.
 */
package io.norveto.idp.bff.session;

public final class SessionRefreshInProgressException extends RuntimeException {
    public SessionRefreshInProgressException() {
        super("Application session refresh is in progress", null, false, true);
    }
}
