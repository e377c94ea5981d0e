/*
 * Creates a random verifier and derives its challenge from it; challenge is also public so a
 * verifier can be checked against a challenge received earlier.
 */
package io.norveto.idp.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * RFC 7636 proof key: a verifier of 32 random bytes in unpadded base64url (43 characters) and its S256 challenge.
 */
public record Pkce(String verifier, String challenge) {
    /**
     * One generator is shared by every call to generate.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Without padding, 32 bytes encode to 43 characters instead of 44 ending in "=".
     */
    private static final Base64.Encoder BASE64_URL = Base64.getUrlEncoder().withoutPadding();

    public static Pkce generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String verifier = BASE64_URL.encodeToString(bytes);
        // The challenge is derived from the verifier string itself, so every generated pair
        // matches.
        return new Pkce(verifier, challenge(verifier));
    }

    /** S256: the unpadded base64url of the SHA-256 of the verifier's ASCII bytes. */
    public static String challenge(String verifier) {
        try {
            return BASE64_URL.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, so callers of generate and challenge declare no exception.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * The verifier is a secret until the code exchange, so toString never prints it.
     */
    @Override
    public String toString() {
        return "Pkce[redacted]";
    }
}
