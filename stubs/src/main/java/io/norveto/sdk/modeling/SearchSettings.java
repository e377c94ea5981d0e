package io.norveto.sdk.modeling;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's search settings: the record component whose instant a search's before() compares.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SearchSettings {
    String timestampPath() default "";
}
