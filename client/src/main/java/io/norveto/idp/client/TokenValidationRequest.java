/*
 * A record of a token and the policy to check it against, with its own copy of the audience list
 * and a toString that never shows the token.
 */
package io.norveto.idp.client;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * One token to validate and the policy it must meet. An empty expected token use accepts any.
 */
public record TokenValidationRequest(String token, String issuer, List<String> audiences, String expectedTokenUse,
                                     Instant now, Duration leeway) {
    public TokenValidationRequest {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the request; it throws on a null list or a null element.
        audiences = List.copyOf(audiences);
    }

    /**
     * The token is a credential, so toString never prints it.
     */
    @Override
    public String toString() {
        return "TokenValidationRequest[redacted]";
    }
}
