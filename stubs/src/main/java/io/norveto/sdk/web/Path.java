package io.norveto.sdk.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's handler path prefix; ${name:default} is resolved from ApplicationProperties.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Path {
    String value();
}
