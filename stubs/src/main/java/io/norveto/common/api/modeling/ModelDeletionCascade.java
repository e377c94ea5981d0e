package io.norveto.common.api.modeling;

/**
 * Stand-in for the Norveto SDK's deletion cascade modes.
 */
public enum ModelDeletionCascade {
    NONE
}
