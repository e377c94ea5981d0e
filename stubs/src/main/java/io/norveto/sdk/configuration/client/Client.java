package io.norveto.sdk.configuration.client;

/**
 * Stand-in for the Norveto SDK's runtime client.
 */
public interface Client {
    /** The configured application name. */
    String applicationId();
}
