/*
 * Turns one JWKS entry into a Java public key for RS256, PS256, ES256 or Ed25519 and later checks
 * a JWT signature with it. read first screens the entry through supports, rejects private or
 * symmetric members and any key_ops other than a single "verify", then decodes each key field
 * through bytes. bytes accepts only unpadded, canonical base64url within a per-field byte range.
 * Every failure in read or verify surfaces as a TokenValidationException with a fixed message,
 * hiding the underlying cause.
 */
package io.norveto.idp.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Set;

/** Parsed and curve-validated public signing key from an OIDC JWKS document. */
record OidcSigningKey(PublicKey publicKey, String algorithm) {
    /**
     * EdDSA and Ed25519 are two names for the same Ed25519 handling in read and verify.
     */
    static final Set<String> ALGORITHMS = Set.of("RS256", "PS256", "ES256", "EdDSA", "Ed25519");

    static boolean supports(JsonNode key, String algorithm) {
        // Any name not listed here falls to RSA, so supports alone does not reject unknown
        // algorithms; read also checks ALGORITHMS.
        String expectedKeyType = switch (algorithm) {
            case "ES256" -> "EC";
            case "EdDSA", "Ed25519" -> "OKP";
            default -> "RSA";
        };
        // The kty must match the algorithm family, while alg and use are optional but must agree
        // when present.
        return expectedKeyType.equals(key.path("kty").asText())
               && (!key.has("alg") || algorithm.equals(key.path("alg").asText()))
               && (!key.has("use") || "sig".equals(key.path("use").asText()));
    }

    static OidcSigningKey read(JsonNode key, String algorithm) {
        try {
            // Private-key members (d, p, q and the CRT values) or a symmetric k mean the entry is
            // not a bare public key.
            if (!ALGORITHMS.contains(algorithm) || !supports(key, algorithm)
                || Set.of("d", "p", "q", "dp", "dq", "qi", "oth", "k").stream().anyMatch(key::has)
                || key.has("key_ops") && (!key.path("key_ops").isArray() || key.path("key_ops").size() != 1
                || !"verify".equals(key.path("key_ops").path(0).asText()))) {
                throw new IllegalArgumentException();
            }
            var publicKey = switch (algorithm) {
                case "RS256", "PS256" -> {
                    // 256 to 1024 bytes is 2048 to 8192 bits; a leading zero byte still passes
                    // here but then fails the bitLength check below.
                    var modulus = new BigInteger(1, bytes(key, "n", 256, 1024));
                    var exponent = new BigInteger(1, bytes(key, "e", 1, 4));
                    // A real modulus is odd, and the exponent must be odd and at least 3; 65537
                    // fits in three bytes.
                    if (modulus.bitLength() < 2048 || modulus.bitLength() > 8192 || !modulus.testBit(0)
                        || exponent.compareTo(BigInteger.valueOf(3)) < 0 || !exponent.testBit(0)) {
                        throw new IllegalArgumentException();
                    }
                    yield KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
                }
                case "ES256" -> {
                    if (!"P-256".equals(key.path("crv").asText())) {
                        throw new IllegalArgumentException();
                    }
                    var parameters = AlgorithmParameters.getInstance("EC");
                    // secp256r1 is the JDK's name for the P-256 curve.
                    parameters.init(new ECGenParameterSpec("secp256r1"));
                    yield KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                            new ECPoint(new BigInteger(1, bytes(key, "x", 32, 32)),
                                    new BigInteger(1, bytes(key, "y", 32, 32))),
                            parameters.getParameterSpec(ECParameterSpec.class)));
                }
                case "EdDSA", "Ed25519" -> {
                    if (!"Ed25519".equals(key.path("crv").asText())) {
                        throw new IllegalArgumentException();
                    }
                    // Little-endian y coordinate; the top bit carries the parity of x
                    var compressed = bytes(key, "x", 32, 32);
                    // Example: a last byte of 0x85 gives odd = true and becomes 0x05, which the
                    // reversal below turns into the most significant byte.
                    boolean odd = (compressed[31] & 0x80) != 0;
                    compressed[31] &= 0x7f;
                    byte[] little = new byte[32];
                    // BigInteger reads big-endian, so the little-endian bytes are reversed.
                    for (int i = 0; i < 32; i++) {
                        little[i] = compressed[31 - i];
                    }
                    yield KeyFactory.getInstance("Ed25519").generatePublic(new EdECPublicKeySpec(
                            NamedParameterSpec.ED25519, new EdECPoint(odd, new BigInteger(1, little))));
                }
                default -> throw new IllegalArgumentException();
            };
            return new OidcSigningKey(publicKey, algorithm);
        } catch (Exception failure) {
            // Catches both the explicit rejections and provider exceptions such as invalid key
            // specs.
            throw new TokenValidationException("OIDC JWKS contains an invalid signing key");
        }
    }

    void verify(String[] parts) {
        try {
            var signatureAlgorithm = switch (algorithm) {
                case "PS256" -> "RSASSA-PSS";
                // The P1363 variant takes the raw 64-byte r||s form that JWS uses, not DER.
                case "ES256" -> "SHA256withECDSAinP1363Format";
                case "EdDSA", "Ed25519" -> "Ed25519";
                default -> "SHA256withRSA";
            };
            var signature = Signature.getInstance(signatureAlgorithm);
            if (algorithm.equals("PS256")) {
                // Salt length 32 matches the SHA-256 output size; trailer field 1 is the standard
                // value.
                signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1",
                        MGF1ParameterSpec.SHA256, 32, 1));
            }
            signature.initVerify(publicKey);
            // parts must hold the header, payload and signature segments; the signed input is
            // header.payload as ASCII.
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            var raw = Base64.getUrlDecoder().decode(parts[2]);
            // Re-encoding rejects padded or otherwise non-canonical signature text; invalid
            // characters already make the decoder throw.
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(raw).equals(parts[2])
                || !signature.verify(raw)) {
                throw new IllegalArgumentException();
            }
        } catch (Exception failure) {
            throw new TokenValidationException("Invalid JWT signature");
        }
    }

    private static byte[] bytes(JsonNode key, String field, int minimum, int maximum) {
        var node = key.path(field);
        var value = node.asText("");
        // Checking length and alphabet before decoding bounds the work, and maximum * 2 is a loose
        // cap; 32 bytes encode to 43 characters, under 64.
        if (!node.isTextual() || value.length() > maximum * 2 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException();
        }
        var raw = Base64.getUrlDecoder().decode(value);
        // The round-trip rejects texts whose unused trailing bits are nonzero, so each byte
        // sequence has exactly one accepted encoding.
        if (raw.length < minimum || raw.length > maximum
            || !Base64.getUrlEncoder().withoutPadding().encodeToString(raw).equals(value)) {
            throw new IllegalArgumentException();
        }
        return raw;
    }
}
