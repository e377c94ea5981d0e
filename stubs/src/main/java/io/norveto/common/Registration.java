package io.norveto.common;

/**
 * Stand-in for the Norveto SDK's registration handle: something that can be cancelled.
 */
@FunctionalInterface
public interface Registration {
    void cancel();

    static Registration noOp() {
        return () -> {
        };
    }
}
