package io.norveto.sdk.tracking.handling;

/**
 * Stand-in for the Norveto SDK's rejection of a command.
 */
public class IllegalCommandException extends RuntimeException {
    public IllegalCommandException(String message) {
        super(message);
    }
}
