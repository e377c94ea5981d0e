package io.norveto.sdk.modeling;

import io.norveto.common.api.modeling.ModelConflictPolicy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's model declaration. The in-memory store reads only searchSettings.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Model {
    String name();

    boolean searchable();

    ModelPersistence persistence();

    EventPublication eventPublication();

    boolean cached();

    ModelConflictPolicy conflictPolicy();

    AutomaticModelHandling automaticHandling();

    SearchSettings searchSettings() default @SearchSettings;
}
