package io.norveto.sdk.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Norveto SDK's GET route: a path (after the class @Path prefix) or an http://host:port URL; {name} matches one segment.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleGet {
    String[] value();
}
