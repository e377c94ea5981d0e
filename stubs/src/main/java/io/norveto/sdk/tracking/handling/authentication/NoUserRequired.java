package io.norveto.sdk.tracking.handling.authentication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's marker of handlers that serve requests without a user.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NoUserRequired {}
