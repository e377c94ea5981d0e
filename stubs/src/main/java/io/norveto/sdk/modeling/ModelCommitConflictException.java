package io.norveto.sdk.modeling;

/**
 * Stand-in for the Norveto SDK's commit conflict.
 */
public class ModelCommitConflictException extends RuntimeException {
    public ModelCommitConflictException(String message) {
        super(message);
    }
}
