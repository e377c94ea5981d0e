package io.norveto.sdk.modeling;

/**
 * Stand-in for the Norveto SDK's event publication modes.
 */
public enum EventPublication {
    NEVER
}
