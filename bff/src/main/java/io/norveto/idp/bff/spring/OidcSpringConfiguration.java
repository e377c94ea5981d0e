/*
 * Supplies a user provider and an OIDC integration registered with the injected Norveto instance,
 * each skipped when the context already defines a bean of that type.
 */
package io.norveto.idp.bff.spring;

import io.norveto.idp.bff.OidcIntegration;
import io.norveto.idp.bff.OidcUserProvider;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.spring.ConditionalOnMissingBean;
import io.norveto.sdk.tracking.handling.authentication.UserProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Spring configuration that wires OIDC authentication into Norveto.
 */
@Configuration(proxyBeanMethods = false)
public class OidcSpringConfiguration {
    @Bean
    @ConditionalOnMissingBean(UserProvider.class)
    public UserProvider oidcUserProvider() {
        return OidcUserProvider.fromServiceLoader();
    }

    /**
     * Spring invokes cancel on the returned integration when the application context shuts down,
     * so the integration's lifetime matches the context's.
     */
    @Bean(destroyMethod = "cancel")
    @ConditionalOnMissingBean(OidcIntegration.class)
    public OidcIntegration oidcIntegration(Norveto norveto, Environment environment) {
        // Properties are resolved through Norveto's property source combined with the Spring
        // Environment.
        return OidcIntegration.register(norveto, norveto.propertySource().andThen(environment::getProperty));
    }
}
