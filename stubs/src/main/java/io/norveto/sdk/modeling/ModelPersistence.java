package io.norveto.sdk.modeling;

/**
 * Stand-in for the Norveto SDK's persistence modes; the stand-in store keeps every model in memory.
 */
public enum ModelPersistence {
    DOCUMENT
}
