package io.norveto.common.api.modeling;

/**
 * Stand-in for the Norveto SDK's conflict policies. The in-memory model store applies each command
 * atomically, so no policy changes its behaviour.
 */
public enum ModelConflictPolicy {
    FAIL, RETRY
}
