package io.norveto.sdk.persisting.eventsourcing;

import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.sdk.modeling.AutomaticModelHandling;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's apply marker. The method's return type names the model it writes,
 * found by the command's Id of that type; a parameter receives the current model or null, and a
 * null result deletes the model.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Apply {
    AutomaticModelHandling automaticHandling() default AutomaticModelHandling.DISABLED;

    ModelConflictPolicy conflictPolicy() default ModelConflictPolicy.FAIL;
}
