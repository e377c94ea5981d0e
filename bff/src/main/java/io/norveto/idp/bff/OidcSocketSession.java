/*
 * Wraps a WebSocket session so that every outgoing message first runs the liveness check. If the
 * check throws, the message is never handed to the wrapped socket, while the session id and close
 * always pass straight through.
 */
package io.norveto.idp.bff;

import io.norveto.sdk.web.SocketSession;

import java.util.Objects;

/**
 * WebSocket session that passes a message on only after the liveness check passes; the check throws once the
 * socket's login no longer holds. Closing is always passed on.
 */
final class OidcSocketSession implements SocketSession {
    private final SocketSession socket;
    private final Runnable check;

    OidcSocketSession(SocketSession socket, Runnable check) {
        this.socket = Objects.requireNonNull(socket, "socket");
        this.check = Objects.requireNonNull(check, "check");
    }

    @Override
    public String sessionId() {
        return socket.sessionId();
    }

    @Override
    public void sendMessage(Object value) {
        check.run();
        socket.sendMessage(value);
    }

    @Override
    public void close() {
        socket.close();
    }
}
