/*
 * Holds a random 32-byte browser capability as 43 unpadded base64url characters. String conversion
 * and Jackson serialization both yield a fixed placeholder, so only reveal exposes the value.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.annotation.JsonValue;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

public final class BrowserHandle {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String value;
    private BrowserHandle(String value) { this.value=value; }
    public static BrowserHandle create(){byte[] b=new byte[32];RANDOM.nextBytes(b);return new BrowserHandle(Base64.getUrlEncoder().withoutPadding().encodeToString(b));}
    /**
     * Re-encoding must reproduce the input, which rejects 43-character strings whose last
     * character carries nonzero spare bits.
     */
    public static Optional<BrowserHandle> parse(String value){if(value==null||!value.matches("[A-Za-z0-9_-]{43}"))return Optional.empty();byte[] b=Base64.getUrlDecoder().decode(value);return Base64.getUrlEncoder().withoutPadding().encodeToString(b).equals(value)?Optional.of(new BrowserHandle(value)):Optional.empty();}
    public String reveal(){return value;}
    @JsonValue @Override public String toString(){return "[browser capability]";}
}
