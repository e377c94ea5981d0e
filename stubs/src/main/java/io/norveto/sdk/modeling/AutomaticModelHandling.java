package io.norveto.sdk.modeling;

/**
 * Stand-in for the Norveto SDK's automatic model handling modes.
 */
public enum AutomaticModelHandling {
    DISABLED
}
