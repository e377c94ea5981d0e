package io.norveto.idp.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;

/**
 * Claims of a validated JWT; the raw claims are kept as the last field.
 */
public record JwtClaims(String issuer, String subject, List<String> audiences, Instant issuedAt, Instant notBefore,
                        Instant expiresAt, String tokenUse, String tenantId, String name, String email,
                        JsonNode json) {
}
