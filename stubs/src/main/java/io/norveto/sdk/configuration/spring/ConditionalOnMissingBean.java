package io.norveto.sdk.configuration.spring;

import org.springframework.core.annotation.AliasFor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the Norveto SDK's Spring condition: Spring Boot's own ConditionalOnMissingBean,
 * reached through meta-annotation so that it behaves the same.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
public @interface ConditionalOnMissingBean {
    @AliasFor(annotation = org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean.class)
    Class<?>[] value() default {};
}
