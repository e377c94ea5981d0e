package io.norveto.sdk.publishing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's marker of types that are never published.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LocalOnly {}
