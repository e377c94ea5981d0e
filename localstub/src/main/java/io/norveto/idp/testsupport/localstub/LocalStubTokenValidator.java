/*
 * Validates tokens only when the request's issuer matches the issuer currently reported by
 * NorvetoIdpStub, handing the check itself to that stub.
 */
package io.norveto.idp.testsupport.localstub;

import io.norveto.idp.client.JwtClaims;
import io.norveto.idp.client.TokenValidationRequest;
import io.norveto.idp.client.TokenValidator;

/**
 * Token validator for tokens issued by {@link NorvetoIdpStub}.
 */
public class LocalStubTokenValidator implements TokenValidator {
    @Override
    public int priority() {
        return 100;
    }

    @Override
    public boolean supports(TokenValidationRequest request) {
        // With no current stub issuer the Optional is empty, so every request is declined.
        return NorvetoIdpStub.currentIssuer().map(issuer -> issuer.equals(request.issuer())).orElse(false);
    }

    @Override
    public JwtClaims validate(TokenValidationRequest request) {
        return NorvetoIdpStub.validateLocalToken(request);
    }
}
