/*
 * Wraps session bytes that are stored unsealed, validates them on construction, and copies them on
 * the way in and out so that no caller shares the internal array.
 */
package io.norveto.idp.bff.session.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.norveto.idp.bff.session.SecretValue;

import java.util.Arrays;

public final class PlaintextValue {
    private final byte[] data;

    @JsonCreator
    public PlaintextValue(@JsonProperty("format") String format, @JsonProperty("data") byte[] data) {
        // Accepts only the format plaintext-v1 with 1 to 65536 bytes, so an empty array or 65537
        // bytes throws.
        if (!"plaintext-v1".equals(format) || data == null || data.length == 0 || data.length > 64 * 1024) {
            throw new IllegalArgumentException("Invalid plaintext session value");
        }
        this.data = data.clone();
    }

    public static PlaintextValue from(SecretValue secret) {
        byte[] bytes = secret.copy();
        // The temporary copy is zeroed even if construction throws, and the instance keeps its own
        // clone, so the zeroing leaves it intact.
        try {
            return new PlaintextValue("plaintext-v1", bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    @JsonProperty
    public String format() {
        return "plaintext-v1";
    }

    @JsonProperty
    public byte[] data() {
        return data.clone();
    }

    public SecretValue open() {
        return new SecretValue(data);
    }

    @Override
    public String toString() {
        return "PlaintextValue[redacted]";
    }
}
