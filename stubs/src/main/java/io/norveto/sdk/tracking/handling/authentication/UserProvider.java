package io.norveto.sdk.tracking.handling.authentication;

import io.norveto.sdk.web.WebRequest;

import java.util.Optional;

/**
 * Stand-in for the Norveto SDK's user provider: one lookup of the user a request speaks for.
 */
public interface UserProvider {
    Optional<?> getUser(WebRequest request);
}
