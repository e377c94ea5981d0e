package io.norveto.sdk.modeling;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's command check, run before any @Apply method of the command.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertLegal {}
