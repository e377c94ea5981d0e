package io.norveto.edge.verifier;

/**
 * Stand-in for the Norveto Edge verifier's rejection of an Edge context.
 */
public class FzcVerificationException extends RuntimeException {
    public FzcVerificationException(String message) {
        super(message);
    }
}
