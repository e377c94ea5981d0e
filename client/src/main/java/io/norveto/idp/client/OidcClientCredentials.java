/*
 * A record that holds the token-endpoint auth method, the private JWK JSON text and an optional
 * audience override, and acts as its own OidcClientAuthentication. For NONE it leaves the form
 * untouched. For PRIVATE_KEY_JWT it signs a new RS256 JWT assertion on every call, using the JWK's
 * n and d members, and adds it with the jwt-bearer assertion type. The compact constructor
 * normalizes input, so later code can test for null instead of blank.
 */
package io.norveto.idp.client;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.common.serialization.JsonUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Secret-safe service-to-service credentials and assertion policy.
 *
 * <p>{@link #none()} is public-client PKCE and adds no token-endpoint credential. {@link #privateKeyJwt(String)}
 * derives RFC 7523 client authentication from a private JWK and reports {@code private_key_jwt}.
 */
public record OidcClientCredentials(OidcTokenEndpointAuthMethod tokenEndpointAuthMethod,
                                    String privateJwk,
                                    String tokenEndpointAudience) implements OidcClientAuthentication {
    private static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static final Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder base64UrlDecoder = Base64.getUrlDecoder();

    public OidcClientCredentials {
        // A null method defaults to NONE; blank strings become null and other strings are trimmed.
        tokenEndpointAuthMethod = tokenEndpointAuthMethod == null
                ? OidcTokenEndpointAuthMethod.NONE : tokenEndpointAuthMethod;
        privateJwk = blankToNull(privateJwk);
        tokenEndpointAudience = blankToNull(tokenEndpointAudience);
        // The JWK is only checked for presence here; malformed content fails when the first
        // assertion is signed.
        if (tokenEndpointAuthMethod == OidcTokenEndpointAuthMethod.PRIVATE_KEY_JWT && privateJwk == null) {
            throw new IllegalArgumentException("private_key_jwt requires a private JWK");
        }
    }

    public static OidcClientCredentials none() {
        return new OidcClientCredentials(OidcTokenEndpointAuthMethod.NONE, null, null);
    }

    public static OidcClientCredentials privateKeyJwt(String privateJwk) {
        return privateKeyJwt(privateJwk, null);
    }

    public static OidcClientCredentials privateKeyJwt(String privateJwk, String tokenEndpointAudience) {
        return new OidcClientCredentials(OidcTokenEndpointAuthMethod.PRIVATE_KEY_JWT,
                privateJwk, tokenEndpointAudience);
    }

    @Override
    public void addToTokenRequest(Map<String, Object> form, String clientId, String tokenEndpoint) {
        if (tokenEndpointAuthMethod == OidcTokenEndpointAuthMethod.NONE) {
            return;
        }
        form.put("client_assertion_type", CLIENT_ASSERTION_TYPE);
        // The audience override takes precedence; without one the assertion's aud is the token
        // endpoint URL.
        form.put("client_assertion", clientAssertion(clientId, tokenEndpointAudience == null ? tokenEndpoint : tokenEndpointAudience));
    }

    @Override
    public String toString() {
        // Omits the JWK and the audience so logging the record prints no key material.
        return "OidcClientCredentials[method=" + tokenEndpointAuthMethod + ", privateJwk=redacted]";
    }

    /**
     * The JWK is parsed again on each call, and each assertion gets a random jti and a five-minute
     * lifetime, e.g. iat 1000 gives exp 1300. Any failure, such as bad JSON or missing n or d,
     * becomes a TokenValidationException.
     */
    private String clientAssertion(String clientId, String audience) {
        try {
            Instant now = Instant.now();
            JsonNode jwk = JsonUtils.readTree(privateJwk);
            String header = encodeJson(Map.of("alg", "RS256", "typ", "JWT", "kid", keyId(jwk, clientId)));
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("iss", clientId);
            claims.put("sub", clientId);
            claims.put("aud", audience);
            claims.put("jti", UUID.randomUUID().toString());
            claims.put("iat", now.getEpochSecond());
            claims.put("exp", now.plus(Duration.ofMinutes(5)).getEpochSecond());
            String payload = encodeJson(claims);
            String signingInput = header + "." + payload;
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey(jwk));
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + base64Url.encodeToString(signature.sign());
        } catch (Exception e) {
            throw new TokenValidationException("Could not create private_key_jwt client assertion", e);
        }
    }

    private static String keyId(JsonNode jwk, String fallback) {
        // Without a kid in the JWK, the client ID is used as the header kid.
        String keyId = jwk.path("kid").asText("");
        return keyId.isBlank() ? fallback : keyId;
    }

    private static String encodeJson(Object value) {
        return base64Url.encodeToString(JsonUtils.asBytes(value));
    }

    /**
     * The key is built from modulus and private exponent only; CRT members of the JWK are not
     * read.
     */
    private static RSAPrivateKey privateKey(JsonNode jwk) throws Exception {
        BigInteger modulus = unsignedInteger(jwk, "n");
        BigInteger privateExponent = unsignedInteger(jwk, "d");
        return (RSAPrivateKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
    }

    private static BigInteger unsignedInteger(JsonNode jwk, String field) {
        String value = jwk.path(field).asText("");
        if (value.isBlank()) {
            throw new IllegalArgumentException("RSA private JWK is missing " + field);
        }
        // Signum 1 reads the decoded bytes as unsigned, so a leading byte of 0xFF still yields a
        // positive number.
        return new BigInteger(1, base64UrlDecoder.decode(value));
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
