/*
 * Parses a JSON ring of one to eight AES-256 keys, one marked active, and uses it for AES-GCM
 * sealing. seal always encrypts with the active key and returns the key id with base64url of
 * nonce, ciphertext and tag. open picks the key named by the sealed value, so values sealed under
 * other keys in the ring still open. Associated data ties each ciphertext to the key id and the
 * full context. Configuration and crypto failures surface as
 * SessionProtectionUnavailableException, except a key id absent from the ring.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyRingSessionProtection implements SessionProtection {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
    private final String activeKid;
    private final Map<String, SecretKeySpec> keys;

    public KeyRingSessionProtection(String json) {
        // The character-length check happens first; the byte constructor checks again after UTF-8
        // encoding, where multibyte characters can grow the input.
        this(encoded(json));
    }

    private static byte[] encoded(String json) {
        if (json == null || json.length() > 16 * 1024) throw new SessionProtectionUnavailableException();
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The finally block zeroes the caller's array, so the bytes cannot be reused after
     * construction.
     */
    KeyRingSessionProtection(byte[] json) {
        try {
            if (json.length == 0 || json.length > 16 * 1024) throw new IllegalArgumentException();
            // Duplicate JSON member names and any content after the root value make parsing fail.
            JsonNode root = new ObjectMapper()
                    .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                    .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(json);
            if (!root.path("activeKid").isTextual() || !root.path("keys").isArray() ||
                    root.path("keys").isEmpty() || root.path("keys").size() > 8) throw new IllegalArgumentException();
            Map<String, SecretKeySpec> parsed = new HashMap<>();
            for (JsonNode key : root.path("keys")) {
                String kid = key.path("kid").asText();
                // Missing members read as "", which fails these checks, so each entry must be an
                // oct key with alg A256GCM, use enc and a 43-character k.
                if (!(kid.matches("[A-Za-z0-9._-]{1,128}") && "oct".equals(key.path("kty").asText()) &&
                        "A256GCM".equals(key.path("alg").asText()) && "enc".equals(key.path("use").asText()) &&
                        key.path("k").isTextual() && key.path("k").asText().matches("[A-Za-z0-9_-]{43}"))) throw new IllegalArgumentException();
                byte[] material = DECODER.decode(key.path("k").asText());
                try {
                    // 43 characters decode to 32 bytes, and the re-encoding comparison rejects
                    // non-canonical spare bits; putIfAbsent rejects a repeated kid.
                    if (material.length != 32 || !ENCODER.encodeToString(material).equals(key.path("k").asText()) ||
                            parsed.putIfAbsent(kid, new SecretKeySpec(material, "AES")) != null)
                        throw new IllegalArgumentException();
                } finally {
                    // SecretKeySpec copies its key array, so zeroing this buffer leaves the stored
                    // key intact.
                    Arrays.fill(material, (byte) 0);
                }
            }
            activeKid = root.path("activeKid").asText();
            // activeKid must name one of the parsed keys.
            if (!parsed.containsKey(activeKid)) throw new IllegalArgumentException();
            keys = Map.copyOf(parsed);
        } catch (Exception ignored) {
            throw new SessionProtectionUnavailableException();
        } finally {
            if (json != null) Arrays.fill(json, (byte) 0);
        }
    }

    @Override
    public SealedValue seal(Context context, SecretValue plaintext) {
        // copy gives a separate array, which is zeroed afterwards.
        byte[] input = plaintext.copy();
        try {
            // Each seal draws a fresh 96-bit random nonce.
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, activeKid, nonce, context);
            byte[] encrypted = cipher.doFinal(input);
            // A 100-byte plaintext gives 12 + 100 + 16 = 128 bytes, or 171 base64url characters.
            return new SealedValue(activeKid, ENCODER.encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length)
                    .put(nonce).put(encrypted).array()));
        } catch (Exception ignored) {
            throw unavailable();
        } finally {
            Arrays.fill(input, (byte) 0);
        }
    }

    @Override
    public SecretValue open(Context context, SealedValue ciphertext) {
        byte[] plaintext = null;
        try {
            byte[] envelope = DECODER.decode(ciphertext.ciphertext());
            // 12-byte nonce followed by ciphertext and 16-byte tag
            if (envelope.length < 29 || envelope.length > 64 * 1024 + 28) throw new IllegalArgumentException();
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, ciphertext.keyVersion(), Arrays.copyOf(envelope, 12), context);
            // doFinal verifies the tag, so a changed context, key id or byte throws and becomes
            // unavailable.
            plaintext = cipher.doFinal(envelope, 12, envelope.length - 12);
            return new SecretValue(plaintext);
        } catch (UnknownSessionKeyException missing) {
            throw missing;
        } catch (Exception ignored) {
            throw unavailable();
        } finally {
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
        }
    }

    private Cipher cipher(int mode, String kid, byte[] nonce, Context context) throws Exception {
        SecretKeySpec key = keys.get(kid);
        // Seal uses the active key id and open uses the caller-supplied one; either way an unknown
        // id fails before any cipher is created.
        if (key == null) throw new UnknownSessionKeyException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        // length-prefixed associated data binds the ciphertext to its key and context
        for (String value : new String[]{"norveto-idp-bff-session-v1", kid, context.application(), context.purpose(),
                context.recordId(), context.expiresAt().toString()}) {
            // A 4-byte big-endian length comes before each value, so ("ab","c") and ("a","bc")
            // give different associated data.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            cipher.updateAAD(ByteBuffer.allocate(4).putInt(bytes.length).array());
            cipher.updateAAD(bytes);
        }
        return cipher;
    }

    private static SessionProtectionUnavailableException unavailable() {
        return new SessionProtectionUnavailableException();
    }

    /**
     * Keeps key material out of logs and JSON output.
     */
    @JsonValue
    @Override
    public String toString() {
        return "KeyRingSessionProtection[redacted]";
    }
}
