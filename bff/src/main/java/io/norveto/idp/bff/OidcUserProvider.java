/*
 * Names the user behind a web request. A BFF session identity always wins, and only requests
 * without one whose Authorization header starts with Bearer, in any letter case, go on to token
 * validation. Validators are loaded through ServiceLoader and sorted by descending priority, and
 * the first that supports the request validates it, with the JWKS validator as the fallback. A
 * missing issuer or resource-audience property, or any validation failure, yields no user instead
 * of an error.
 */
package io.norveto.idp.bff;

import io.norveto.idp.client.JwksTokenValidator;
import io.norveto.idp.client.JwtClaims;
import io.norveto.idp.client.TokenValidationException;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.idp.client.TokenValidator;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.authentication.UserProvider;
import io.norveto.sdk.web.WebRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Names the user of a web request: the BFF session first, else a bearer access token.
 *
 * <p>Bearer tokens are validated for the issuer and audience that the {@code norveto.auth.oidc.issuer} and
 * {@code norveto.auth.oidc.resource-audience} properties of the registered integration (else of the application)
 * name, by the highest-priority validator that supports the request, with signature validation through discovery
 * and JWKS as the fallback.</p>
 */
public final class OidcUserProvider implements UserProvider {
    private final List<TokenValidator> validators;
    /**
     * One per provider instance, used whenever no loaded validator supports the request.
     */
    private final TokenValidator fallback = new JwksTokenValidator();

    private OidcUserProvider(List<TokenValidator> validators) {
        this.validators = List.copyOf(validators);
    }

    /** Uses the token validators that ServiceLoader finds on the class path. */
    public static OidcUserProvider fromServiceLoader() {
        var validators = new ArrayList<TokenValidator>();
        ServiceLoader.load(TokenValidator.class).forEach(validators::add);
        // Reversed so the highest priority comes first for findFirst in getUser. Ties keep
        // ServiceLoader order because List.sort is stable.
        validators.sort(Comparator.comparingInt(TokenValidator::priority).reversed());
        return new OidcUserProvider(validators);
    }

    @Override
    public Optional<Identity> getUser(WebRequest request) {
        var session = OidcIntegration.currentIdentity(request);
        var authorization = request.getHeader("Authorization");
        // regionMatches with ignoreCase compares the first seven characters, so "bearer " passes
        // too. A header shorter than seven characters fails the match and returns the empty
        // session.
        if (session.isPresent() || authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return session;
        }
        var properties = OidcIntegration.currentProperties();
        var issuer = properties.get("norveto.auth.oidc.issuer");
        var audience = properties.get("norveto.auth.oidc.resource-audience");
        if (issuer == null || audience == null) {
            return Optional.empty();
        }
        // substring(7) removes the scheme and its space. The token is checked as an access token
        // against the one configured audience, with Norveto's current time and a 60-second
        // Duration.
        var validation = new TokenValidationRequest(authorization.substring(7).trim(), issuer, List.of(audience),
                "access", Norveto.currentTime(), Duration.ofSeconds(60));
        try {
            JwtClaims claims = validators.stream().filter(validator -> validator.supports(validation)).findFirst()
                    .orElse(fallback).validate(validation);
            return Optional.of(new Identity(claims.issuer(), claims.subject()));
        } catch (TokenValidationException rejected) {
            return Optional.empty();
        }
    }

    /** The issuer and subject that a request speaks for. */
    public record Identity(String issuer, String subject) {
    }
}
