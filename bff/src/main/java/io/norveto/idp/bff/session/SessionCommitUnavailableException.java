/*
 * Thrown by SessionCommitBoundary for commit failures that are neither unavailable nor
 * conflicting; no cause, suppression disabled.
 */
package io.norveto.idp.bff.session;

public final class SessionCommitUnavailableException extends RuntimeException {
    SessionCommitUnavailableException() {
        super("Application session commit is temporarily unavailable", null, false, true);
    }
}
