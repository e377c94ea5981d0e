package io.norveto.sdk.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's POST route, matched like HandleGet.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HandlePost {
    String[] value();
}
