/*
 * Parses and checks the JSON the BFF receives from the identity provider and keeps in session
 * payloads. A shared strict mapper underlies token-response parsing, bounded field readers and
 * payload encoding and decoding, and each of these signals bad input by throwing
 * BffLoginRejectedException. The remaining helpers compare strings, hash bytes and bound
 * configured lifetimes.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

/**
 * Bounded JSON and field validation for BFF protocol and session payloads.
 */
final class BffProtocolValues {

    /**
     * Duplicate keys and anything after the first JSON value fail the parse, so {"a":1,"a":2} or
     * {} {} is rejected instead of silently resolved.
     */
    static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private BffProtocolValues() {
    }

    /**
     * The access token is always required and the refresh token never is; expires_in must be an
     * integral JSON number from 1 to 86400, so 3600 passes while 0, 90000 or the string "3600" are
     * rejected.
     */
    static TokenValues tokens(JsonNode json, boolean requireIdToken) {
        String id = token(json, "id_token", requireIdToken);
        String access = token(json, "access_token", true);
        String refresh = token(json, "refresh_token", false);
        JsonNode lifetime = json.path("expires_in");
        if (!"Bearer".equalsIgnoreCase(text(json, "token_type", 16))
                || !lifetime.isIntegralNumber()
                || !lifetime.canConvertToLong()
                || lifetime.longValue() < 1
                || lifetime.longValue() > 86_400) {
            throw new BffLoginRejectedException();
        }
        return new TokenValues(id, access, refresh, lifetime.longValue());
    }

    /**
     * Checks at_hash only when the identity claims carry it. The digest follows the header alg:
     * with SHA-256 the 32-byte hash is cut to its first 16 bytes, which encode to 22 unpadded
     * base64url characters for comparison. Unknown algorithms and any decode or parse error end in
     * rejection.
     */
    static void verifyAccessHash(String idToken, JsonNode identity, String accessToken) {
        if (!identity.has("at_hash")) {
            return;
        }
        try {
            var algorithm = BffProtocolValues.JSON.readTree(
                            Base64.getUrlDecoder().decode(idToken.split("\\.")[0]))
                    .path("alg").asText();
            String digestAlgorithm = switch (algorithm) {
                case "RS256", "PS256", "ES256" -> "SHA-256";
                case "EdDSA", "Ed25519" -> "SHA-512";
                default -> throw new BffLoginRejectedException();
            };
            byte[] hash = BffProtocolValues.hash(
                    digestAlgorithm, accessToken.getBytes(StandardCharsets.US_ASCII));
            String expected = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(Arrays.copyOf(hash, hash.length / 2));
            if (!BffProtocolValues.equal(expected, BffProtocolValues.text(identity, "at_hash", 128))) {
                throw new BffLoginRejectedException();
            }
        } catch (Exception failure) {
            throw new BffLoginRejectedException();
        }
    }

    /**
     * An absent optional field yields an empty string; a present one, even when optional, must be
     * non-blank, at most 12288 characters and printable ASCII without spaces.
     */
    static String token(JsonNode value, String field, boolean required) {
        if (!required && !value.has(field)) {
            return "";
        }
        String result = BffProtocolValues.text(value, field, 12_288);
        if (!result.matches("[\\x21-\\x7E]+")) {
            throw new BffLoginRejectedException();
        }
        return result;
    }

    /**
     * A missing field resolves to a missing node, which is not textual, so absence, non-strings,
     * blank text and text over maximum all reject.
     */
    static String text(JsonNode value, String field, int maximum) {
        JsonNode node = value.path(field);
        if (!node.isTextual() || node.asText().isBlank() || node.asText().length() > maximum) {
            throw new BffLoginRejectedException();
        }
        return node.asText();
    }

    /**
     * Only non-negative integral epoch seconds pass; values beyond Instant's range, such as 10^17,
     * make ofEpochSecond throw and are rejected too.
     */
    static Instant time(JsonNode value, String field) {
        JsonNode node = value.path(field);
        if (!node.isIntegralNumber() || !node.canConvertToLong() || node.longValue() < 0) {
            throw new BffLoginRejectedException();
        }
        try {
            return Instant.ofEpochSecond(node.longValue());
        } catch (RuntimeException failure) {
            throw new BffLoginRejectedException();
        }
    }

    /**
     * Serialized payloads over 40960 bytes are rejected, and the serialized array is zeroed
     * whether or not the size check passes.
     */
    static SecretValue encode(ObjectNode payload) {
        byte[] bytes;
        try {
            bytes = JSON.writeValueAsBytes(payload);
        } catch (Exception failure) {
            throw new BffLoginRejectedException();
        }
        try {
            if (bytes.length > 40_960) {
                throw new BffLoginRejectedException();
            }
            return new SecretValue(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Works on a copy of the secret bytes, applies the same 40960-byte cap, accepts only a JSON
     * object and zeroes the copy on every path.
     */
    static ObjectNode decode(SecretValue secret) {
        byte[] bytes = secret.copy();
        try {
            if (bytes.length > 40_960) {
                throw new BffLoginRejectedException();
            }
            JsonNode result = JSON.readTree(bytes);
            if (result instanceof ObjectNode object) {
                return object;
            }
            throw new BffLoginRejectedException();
        } catch (Exception failure) {
            throw new BffLoginRejectedException();
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * MessageDigest.isEqual makes the comparison time independent of where the strings first
     * differ.
     */
    static boolean equal(String left, String right) {
        return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8),
                right.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A missing digest algorithm becomes IllegalStateException rather than a login rejection;
     * verifyAccessHash still turns it into a rejection through its broad catch.
     */
    static byte[] hash(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception failure) {
            throw new IllegalStateException("Required cryptography is unavailable");
        }
    }

    /**
     * At least one whole second is required: 500 ms gives toSeconds() of 0 and is refused, as are
     * null and anything above maximum.
     */
    static void bounded(Duration value, Duration maximum) {
        if (value == null || value.toSeconds() < 1 || value.compareTo(maximum) > 0) {
            throw new IllegalArgumentException("Invalid BFF lifetime");
        }
    }

    /** Transient token-response holder kept outside JSON tree models. */
    record TokenValues(String id, String access, String refresh, long lifetime) {
        @Override
        @JsonValue
        public String toString() {
            return "TokenValues[redacted]";
        }
    }
}
