package io.norveto.edge.verifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Norveto Edge verifier's public keys: the RSA keys of a JWKS file, by key id,
 * for the Edge that names itself publicAuthority in its contexts.
 */
public final class FzcKeySet {
    private final Map<String, PublicKey> keys;
    private final String publicAuthority;

    private FzcKeySet(Map<String, PublicKey> keys, String publicAuthority) {
        this.keys = Map.copyOf(keys);
        this.publicAuthority = publicAuthority;
    }

    public static FzcKeySet fromPublicVerificationSource(String jwksFile, String publicAuthority) {
        if (jwksFile == null || publicAuthority == null || publicAuthority.isBlank()) {
            throw new FzcVerificationException("Edge key file and public authority are required");
        }
        try {
            Map<String, PublicKey> keys = new HashMap<>();
            for (JsonNode key : new ObjectMapper().readTree(Files.readAllBytes(Path.of(jwksFile))).path("keys")) {
                if ("RSA".equals(key.path("kty").asText()) && key.path("kid").isTextual()) {
                    keys.put(key.path("kid").asText(), KeyFactory.getInstance("RSA").generatePublic(
                            new RSAPublicKeySpec(number(key, "n"), number(key, "e"))));
                }
            }
            if (keys.isEmpty()) {
                throw new FzcVerificationException("Edge key file has no RSA keys");
            }
            return new FzcKeySet(keys, publicAuthority);
        } catch (FzcVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new FzcVerificationException("Edge key file is unreadable");
        }
    }

    PublicKey key(String kid) {
        PublicKey key = keys.get(kid);
        if (key == null) {
            throw new FzcVerificationException("Unknown Edge key");
        }
        return key;
    }

    String publicAuthority() {
        return publicAuthority;
    }

    private static BigInteger number(JsonNode key, String name) {
        return new BigInteger(1, Base64.getUrlDecoder().decode(key.path(name).asText()));
    }
}
