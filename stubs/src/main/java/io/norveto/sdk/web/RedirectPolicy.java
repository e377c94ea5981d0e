package io.norveto.sdk.web;

/**
 * Stand-in for the Norveto SDK's redirect policies of outgoing web requests.
 */
public enum RedirectPolicy {
    NEVER, NORMAL
}
