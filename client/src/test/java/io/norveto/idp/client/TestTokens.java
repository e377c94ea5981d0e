/*
 * Builds the cryptographic and HTTP fixtures for client tests. These are fresh 2048-bit RSA key
 * pairs, their JWK and JWKS JSON, RS256 JWTs signed with SHA256withRSA, and a check that a JWT's
 * signature matches a key. It also decodes the form payload of a WebRequest, builds canned JSON
 * WebResponses and starts a small loopback HttpServer. Tokens from sign are checked by verifies
 * over the same header.claims input, and jwks publishes only the public half of the key that
 * signed them.
 */
package io.norveto.idp.client;

import com.sun.net.httpserver.HttpServer;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** RSA keys, JWKs, signed JWTs and form bodies for tests. */
public final class TestTokens {
    /**
     * JWTs and JWKs both use base64url without '=' padding.
     */
    private static final Base64.Encoder BASE64_URL = Base64.getUrlEncoder().withoutPadding();

    private TestTokens() {
    }

    public static KeyPair rsaKey() throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** The key as a JWK JSON object; with the private exponent when {@code withPrivate}. */
    public static String jwk(KeyPair key, String kid, boolean withPrivate) {
        var publicKey = (RSAPublicKey) key.getPublic();
        // Map.of gives no defined iteration order, so the order of members in the JSON is not
        // fixed. Copying into a LinkedHashMap makes the map mutable so the optional d member can
        // be added.
        Map<String, Object> jwk = new LinkedHashMap<>(Map.of("kty", "RSA", "kid", kid, "alg", "RS256",
                "n", unsigned(publicKey.getModulus()), "e", unsigned(publicKey.getPublicExponent())));
        if (withPrivate) {
            jwk.put("d", unsigned(((RSAPrivateKey) key.getPrivate()).getPrivateExponent()));
        }
        return new String(JsonUtils.asBytes(jwk), StandardCharsets.UTF_8);
    }

    public static String jwks(KeyPair key, String kid) {
        return "{\"keys\":[" + jwk(key, kid, false) + "]}";
    }

    /** An RS256 JWT with the given header members (alg is added) and claims. */
    public static String sign(KeyPair key, Map<String, Object> header, Map<String, Object> claims) throws Exception {
        // The header is copied so the caller's map is untouched. alg is put afterwards and
        // overrides any alg the caller supplied.
        var fullHeader = new LinkedHashMap<String, Object>(header);
        fullHeader.put("alg", "RS256");
        var input = BASE64_URL.encodeToString(JsonUtils.asBytes(fullHeader)) + "."
                    + BASE64_URL.encodeToString(JsonUtils.asBytes(claims));
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        // The signing input is the two base64url parts joined by '.', which is pure ASCII.
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + BASE64_URL.encodeToString(signature.sign());
    }

    public static boolean verifies(KeyPair key, String jwt) throws Exception {
        // Expects three dot-separated parts, where index 2 is the base64url signature.
        var parts = jwt.split("\\.");
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key.getPublic());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        return signature.verify(Base64.getUrlDecoder().decode(parts[2]));
    }

    public static Map<String, String> form(WebRequest request) {
        var payload = request.getPayload();
        // The payload may be raw bytes, read as UTF-8, or any other object, read through
        // String.valueOf.
        return FormCodec.decode(payload instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8)
                : String.valueOf(payload));
    }

    public static WebResponse json(int status, String body) {
        return WebResponse.builder().status(status).contentType("application/json").payload(body).build();
    }

    /** A started loopback server answering 200 with the body for a path, or 404 where that is null. */
    public static HttpServer server(Function<String, String> bodyForPath) throws Exception {
        // Listens on loopback only, on port 0 so the system picks a free port. The caller reads
        // the port from getAddress() and must call stop itself.
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            var body = bodyForPath.apply(exchange.getRequestURI().getPath());
            var bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body. A null body therefore gives 404
            // with no body, and an empty string gives 200 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String unsigned(BigInteger value) {
        // toByteArray returns two's complement, so a value whose top bit is set gains a leading 0
        // byte. A 2048-bit modulus comes out as 257 bytes and is cut to 256, which is the unsigned
        // big-endian form used for n, e and d.
        var bytes = value.toByteArray();
        return BASE64_URL.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }
}
