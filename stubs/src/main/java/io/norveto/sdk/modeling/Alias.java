package io.norveto.sdk.modeling;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's alias marker: the stand-in model store also finds a model by this value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {}
