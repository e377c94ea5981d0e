package io.norveto.sdk.web;

/**
 * Stand-in for the Norveto SDK's open WebSocket session.
 */
public interface SocketSession {
    String sessionId();

    void sendMessage(Object value);

    void close();
}
