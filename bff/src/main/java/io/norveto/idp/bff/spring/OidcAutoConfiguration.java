package io.norveto.idp.bff.spring;

import io.norveto.sdk.Norveto;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Import;

/**
 * Spring Boot auto-configuration for the Norveto OIDC BFF integration.
 */
@AutoConfiguration(afterName = "io.norveto.sdk.configuration.spring.NorvetoSpringConfig")
@ConditionalOnBean(Norveto.class)
@Import(OidcSpringConfiguration.class)
public class OidcAutoConfiguration {
}
