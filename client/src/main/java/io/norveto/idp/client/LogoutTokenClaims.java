/*
 * Holds the issuer, audiences, times and identifiers of a logout token accepted by validateLogout;
 * audiences becomes an immutable copy, and both toString and JSON serialization yield only a
 * redacted marker.
 */
package io.norveto.idp.client;

import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Instant;
import java.util.List;

/**
 * Security-relevant claims of a validated OIDC logout token.
 */
public record LogoutTokenClaims(String issuer, List<String> audiences, Instant issuedAt, Instant expiresAt,
                                String jwtId, String sessionId, String subject) {
    public LogoutTokenClaims {
        audiences = List.copyOf(audiences);
    }

    @Override
    @JsonValue
    public String toString() {
        return "LogoutTokenClaims[redacted]";
    }
}
