package io.norveto.sdk.modeling;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's marker of a model's entity id.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityId {}
