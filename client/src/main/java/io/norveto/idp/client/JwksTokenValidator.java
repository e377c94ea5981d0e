/*
 * Verifies signed JWTs against JSON Web Keys and then checks their header, issuer, audience,
 * token-use and time claims, returning JwtClaims from validate or LogoutTokenClaims from
 * validateLogout. Both public entry points run verifySignature first, which splits and decodes the
 * compact token, applies the algorithm and header policy and checks the signature; claim rules run
 * only afterwards. In pinned mode, keys come from the JWKS of one discovery document and sit in a
 * per-instance snapshot that is refreshed under the instance lock. In the no-argument mode, keys
 * are discovered per issuer and kept in a static map shared by every such instance. validateLogout
 * works only in pinned mode.
 */
package io.norveto.idp.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Signature-validating JWT validation using OIDC discovery and JWKS.
 *
 * <p>Pinned validators use a fixed discovery document and accept only the locally allowed algorithms that the
 * provider also advertises; the default constructor discovers each issuer's keys on demand and accepts RS256 only.
 * Every signature, header, key, issuer, token-use, subject, and audience must match policy. Tokens that are not
 * three-part signed JWTs, such as encrypted JWTs, are rejected.</p>
 */
public class JwksTokenValidator implements TokenValidator {
    /**
     * Shared URL-safe decoder; decodeJson pairs it with a re-encode check so only the unpadded
     * canonical spelling of each segment is accepted.
     */
    private static final Base64.Decoder base64Url = Base64.getUrlDecoder();
    /**
     * Keys for the no-argument mode, keyed by issuer and shared across instances; an issuer's map
     * is filled on first use by discovery plus a JWKS fetch and is removed only during the single
     * retry in verifyLegacySignature.
     */
    private static final Map<String, Map<String, OidcSigningKey>> legacyKeysByIssuer = new ConcurrentHashMap<>();
    /**
     * A repeated member name or any content after the first JSON value makes parsing fail, so a
     * token cannot carry two differing values for one claim.
     */
    private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
                    .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /**
     * Null selects the no-argument mode; each branch between the two key paths tests this field.
     */
    private final OidcDiscoveryDocument pinnedDiscovery;
    private final OidcTransport transport;
    private final Set<String> algorithms;
    /**
     * Latest pinned JWKS snapshot, null until the first lookup; read and replaced only inside the
     * synchronized pinnedKey.
     */
    private KeySnapshot keys;

    private record KeySnapshot(Map<String, OidcSigningKey> values, Instant fetchedAt) {
    }

    /**
     * Creates a legacy validator that discovers the signing keys of each requested issuer and accepts RS256 only.
     */
    public JwksTokenValidator() {
        // parseKeys also reads every JWKS entry in this mode as RS256, whatever its own alg member
        // says.
        this.pinnedDiscovery = null;
        this.transport = OidcTransport.runtime();
        this.algorithms = Set.of("RS256");
    }

    /**
     * Creates a validator pinned to the given discovery document.
     *
     * @param requiredAlgorithm exactly one locally allowed algorithm that must also be advertised by discovery
     */
    public JwksTokenValidator(OidcDiscoveryDocument discovery, OidcTransport transport, String requiredAlgorithm) {
        // A null algorithm is reported with the name "algorithm" before Set.of sees it; the set
        // constructor does all further checks.
        this(discovery, transport, Set.of(Objects.requireNonNull(requiredAlgorithm, "algorithm")));
    }

    /**
     * Creates a validator pinned to the given discovery document.
     *
     * @param allowedAlgorithms the explicit local allowlist; at least one item must be advertised by the provider,
     *                          and only advertised items are accepted
     */
    public JwksTokenValidator(OidcDiscoveryDocument discovery, OidcTransport transport,
                              Set<String> allowedAlgorithms) {
        this.pinnedDiscovery = Objects.requireNonNull(discovery, "discovery");
        this.transport = Objects.requireNonNull(transport, "transport");
        // Local configuration errors raise IllegalArgumentException, while defects in the
        // provider's discovery document below raise TokenValidationException; each requested
        // algorithm must be one that OidcSigningKey knows.
        if (allowedAlgorithms == null || allowedAlgorithms.isEmpty()
            || !OidcSigningKey.ALGORITHMS.containsAll(allowedAlgorithms)) {
            throw new IllegalArgumentException("An explicit supported OIDC signing allowlist is required");
        }
        // A document without JSON leaves supported null, and an absent member becomes a missing
        // node that fails the isArray test; at most 16 entries are allowed.
        var supported = discovery.json() == null ? null
                : discovery.json().path("id_token_signing_alg_values_supported");
        if (supported == null || !supported.isArray() || supported.isEmpty() || supported.size() > 16) {
            throw new TokenValidationException("OIDC discovery signing algorithms are missing or invalid");
        }
        var advertised = new HashSet<String>();
        // Every advertised entry must be non-blank text, even ones outside the allowlist, and only
        // the intersection is kept: allowing RS256 and ES256 against advertised RS256 and PS256
        // leaves RS256 alone.
        for (var value : supported) {
            if (!value.isTextual() || value.asText().isBlank()) {
                throw new TokenValidationException("OIDC discovery signing algorithms are invalid");
            }
            if (allowedAlgorithms.contains(value.asText())) {
                advertised.add(value.asText());
            }
        }
        if (advertised.isEmpty()) {
            throw new TokenValidationException("OIDC discovery has no locally allowed signing algorithm");
        }
        this.algorithms = Set.copyOf(advertised);
    }

    @Override
    public JwtClaims validate(TokenValidationRequest request) {
        // The expected token use also selects the header profile that verifySignature enforces in
        // pinned mode.
        JsonNode claims = verifySignature(request, request.expectedTokenUse());
        assertRegisteredClaims(claims, request);
        return toClaims(claims);
    }

    /**
     * Validates an OIDC back-channel logout token against the pinned discovery document.
     *
     * <p>Requires the logout token type, the back-channel logout event object, a JTI, a session or subject, no
     * nonce, issuer and audience matches, and issued-at, not-before and expiry times within
     * {@code maximumLifetime}. The lifetime must lie between one second and ten minutes and the leeway between zero
     * and one minute.</p>
     */
    public LogoutTokenClaims validateLogout(TokenValidationRequest request, Duration maximumLifetime) {
        // A lifetime outside one second to ten minutes or a leeway outside zero to sixty seconds
        // is rejected as a caller error before the token is read.
        if (pinnedDiscovery == null || !"logout".equals(request.expectedTokenUse()) || maximumLifetime == null
            || maximumLifetime.compareTo(Duration.ofSeconds(1)) < 0
            || maximumLifetime.compareTo(Duration.ofMinutes(10)) > 0
            || request.leeway().isNegative()
            || request.leeway().compareTo(Duration.ofSeconds(60)) > 0) {
            throw new IllegalArgumentException("Explicit bounded logout validation is required");
        }
        JsonNode claims = verifySignature(request, "logout");
        assertIssuerAndAudience(claims, request);
        // Absent identifiers come back as empty strings, so the emptiness tests below stand for
        // absence.
        var sid = optionalLogoutText(claims, "sid", 2_048);
        var sub = optionalLogoutText(claims, "sub", 2_048);
        var jti = optionalLogoutText(claims, "jti", 256);
        var events = claims.path("events");
        // Because && binds tighter than ||, the token fails when both sid and sub are missing,
        // when jti is missing, when a nonce is present, when the back-channel logout event is not
        // an object inside an events object, or when a token_use other than logout is present.
        if (sid.isEmpty() && sub.isEmpty() || jti.isEmpty() || claims.has("nonce") || !events.isObject()
            || !events.path("http://schemas.openid.net/event/backchannel-logout").isObject()
            || claims.has("token_use") && !"logout".equals(claims.path("token_use").asText())) {
            throw new TokenValidationException("Logout token claims do not match policy");
        }
        var issuedAt = instant(claims, "iat");
        var expiresAt = instant(claims, "exp");
        var notBefore = instant(claims, "nbf");
        // Unlike validate, expiry is compared with now without leeway, and iat must be recent:
        // with a 120-second lifetime, 30-second leeway and now at 1000, iat must lie in 850..1030
        // and exp in (1000, iat + 120], so iat must in practice exceed 880. nbf is optional, but
        // when present it may not lie beyond now plus leeway and must precede exp.
        if (issuedAt == null || expiresAt == null || !expiresAt.isAfter(issuedAt)
            || issuedAt.isAfter(request.now().plus(request.leeway()))
            || issuedAt.isBefore(request.now().minus(maximumLifetime).minus(request.leeway()))
            || expiresAt.isAfter(issuedAt.plus(maximumLifetime))
            || !expiresAt.isAfter(request.now())
            || notBefore != null && (notBefore.isAfter(request.now().plus(request.leeway()))
                                     || !expiresAt.isAfter(notBefore))) {
            throw new TokenValidationException("Logout token validity interval is invalid");
        }
        // The issuer comes from the request, which assertIssuerAndAudience has already matched
        // against the iss claim.
        return new LogoutTokenClaims(request.issuer(), audiences(claims.path("aud")), issuedAt, expiresAt, jti, sid,
                                     sub);
    }

    /**
     * Returns an empty string only when the claim is absent; a present null, number, blank or
     * overlong string throws.
     */
    private static String optionalLogoutText(JsonNode claims, String name, int maxLength) {
        if (!claims.has(name)) {
            return "";
        }
        var value = claims.path(name);
        if (!value.isTextual() || value.asText().isBlank() || value.asText().length() > maxLength) {
            throw new TokenValidationException("Logout token identifier is invalid");
        }
        return value.asText();
    }

    private JsonNode verifySignature(TokenValidationRequest request, String expectedTokenUse) {
        // A request naming any other issuer fails before the token is decoded.
        if (pinnedDiscovery != null && !pinnedDiscovery.issuer().equals(request.issuer())) {
            throw new TokenValidationException("Token validation issuer does not match pinned metadata");
        }
        // The -1 limit keeps trailing empty segments, so "a.b." yields three parts whose empty
        // last part fails the character check, just as five-part encrypted tokens fail the count.
        String[] parts = request.token().split("\\.", -1);
        if (request.token().length() > 64 * 1024 || parts.length != 3
            || Arrays.stream(parts).anyMatch(part -> !part.matches("[A-Za-z0-9_-]+"))) {
            throw new TokenValidationException("Expected a signed JWT");
        }
        JsonNode header = decodeJson(parts[0], "header");
        JsonNode claims = decodeJson(parts[1], "payload");
        // A missing kid or alg becomes an empty string that never matches; the isTextual test
        // below also rejects a numeric kid whose text form would otherwise pass.
        String keyId = header.path("kid").asText("");
        String algorithm = header.path("alg").asText("");
        if (!algorithms.contains(algorithm) || header.has("crit") || header.has("b64")) {
            throw new TokenValidationException("JWT algorithm or extensions do not match policy");
        }
        if (!header.path("kid").isTextual() || keyId.isBlank() || keyId.length() > 256) {
            throw new TokenValidationException("Token header does not contain a key id");
        }
        // The no-argument mode skips this profile and compares token use only later, in
        // assertRegisteredClaims.
        if (pinnedDiscovery != null) {
            assertTokenProfile(header, claims, expectedTokenUse);
        }
        if (pinnedDiscovery == null) {
            verifyLegacySignature(request.issuer(), keyId, parts);
        } else {
            // A pinned key carries its own algorithm, which must equal the header's; in the
            // no-argument mode all keys and the only accepted header algorithm are RS256, so no
            // comparison is needed there.
            OidcSigningKey key = pinnedKey(keyId, request.now());
            if (!algorithm.equals(key.algorithm())) {
                throw new TokenValidationException("JWT and signing key algorithms differ");
            }
            key.verify(parts);
        }
        return claims;
    }

    private static void assertTokenProfile(JsonNode header, JsonNode claims, String expectedTokenUse) {
        // Only id, access and logout map to a required typ, compared case-sensitively; any other
        // expected use skips the typ check.
        String requiredType = switch (expectedTokenUse) {
            case "id" -> "JWT";
            case "access" -> "at+JWT";
            case "logout" -> "logout+jwt";
            default -> null;
        };
        if (requiredType != null && !requiredType.equals(header.path("typ").asText())) {
            throw new TokenValidationException("JWT type does not match the requested token profile");
        }
        // Access tokens must declare token_use access, and a present token_use must be text under
        // any profile.
        if ("access".equals(expectedTokenUse) && !"access".equals(claims.path("token_use").asText())
            || claims.has("token_use") && !claims.path("token_use").isTextual()) {
            throw new TokenValidationException("Token use does not match the requested token profile");
        }
    }

    /**
     * A failure may come from rotated keys. The issuer's cached keys are discarded and
     * verification is retried once; a refetch that fails puts them back. If the retry also
     * fails, the first failure is rethrown.
     */
    private void verifyLegacySignature(String issuer, String keyId, String[] parts) {
        try {
            legacyKey(issuer, keyId).verify(parts);
        } catch (TokenValidationException firstFailure) {
            var cached = legacyKeysByIssuer.remove(issuer);
            try {
                legacyKey(issuer, keyId).verify(parts);
            } catch (TokenValidationException ignored) {
                throw firstFailure;
            } finally {
                // Runs whether the retry succeeded or threw: after a successful refetch the new
                // map is present and putIfAbsent leaves it alone, while a refetch that throws
                // leaves no entry, so the removed map is restored before the exception leaves.
                if (cached != null) legacyKeysByIssuer.putIfAbsent(issuer, cached);
            }
        }
    }

    private OidcSigningKey legacyKey(String issuer, String keyId) {
        // Discovery and the JWKS fetch run only when the issuer has no entry; if either throws,
        // nothing is stored. An unknown kid in a cached map throws here without refetching,
        // leaving that to the caller's retry.
        var key = legacyKeysByIssuer.computeIfAbsent(issuer, __ -> fetchKeys(OidcDiscovery.discover(issuer))).get(keyId);
        if (key == null) {
            throw new TokenValidationException("OIDC JWKS does not contain the signing key");
        }
        return key;
    }

    /**
     * Synchronized so callers on one instance share one snapshot and at most one fetch runs at a
     * time. With a snapshot taken at T, an unknown kid at T+3s fails without a fetch while at T+6s
     * it triggers one; a now earlier than T counts as expired.
     */
    private synchronized OidcSigningKey pinnedKey(String keyId, Instant now) {
        // Refetch after five minutes, or for an unknown key id once the snapshot is at least five seconds old
        boolean expired = keys == null || now.isBefore(keys.fetchedAt())
                    || !now.isBefore(keys.fetchedAt().plus(Duration.ofMinutes(5)));
        if (expired || !keys.values().containsKey(keyId)
            && !now.isBefore(keys.fetchedAt().plusSeconds(5))) {
            // A failed fetch throws before assignment and keeps the old snapshot, so its keys
            // still verify until it expires and the next call fetches again.
            keys = new KeySnapshot(fetchKeys(pinnedDiscovery), now);
        }
        var key = keys.values().get(keyId);
        if (key == null) {
            throw new TokenValidationException("OIDC JWKS does not contain the signing key");
        }
        return key;
    }

    private Map<String, OidcSigningKey> fetchKeys(OidcDiscoveryDocument discovery) {
        OidcHttp.Response response = OidcHttp.get(discovery.jwksUri(), "OIDC JWKS fetch", transport);
        // Status 429 and any 5xx become OidcDependencyUnavailableException; other statuses outside
        // 200..299 become a TokenValidationException carrying the code.
        if (response.status() == 429 || response.status() >= 500) {
            throw new OidcDependencyUnavailableException();
        }
        if (response.status() < 200 || response.status() >= 300) {
            throw new TokenValidationException("OIDC JWKS returned HTTP " + response.status());
        }
        var parsed = parseKeys(response.body());
        // Because an empty usable set throws, neither a pinned snapshot nor a legacy cache entry
        // ever holds an empty map.
        if (parsed.isEmpty()) {
            throw new TokenValidationException("OIDC JWKS did not contain usable signing keys");
        }
        return parsed;
    }

    private Map<String, OidcSigningKey> parseKeys(String jwksJson) {
        // Bodies over 262,144 characters and lists over 64 keys are refused before any key is
        // built.
        if (jwksJson == null || jwksJson.length() > 256 * 1024) {
            throw new TokenValidationException("OIDC JWKS is oversized");
        }
        var keys = readJson(jwksJson, "OIDC JWKS is not valid JSON").path("keys");
        if (!keys.isArray() || keys.size() > 64) {
            throw new TokenValidationException("OIDC JWKS key list is invalid");
        }
        var result = new LinkedHashMap<String, OidcSigningKey>();
        var identifiers = new HashSet<String>();
        for (var key : keys) {
            // In pinned mode a key without alg reads as an empty string and is skipped silently,
            // as is any key whose algorithm is not accepted or that OidcSigningKey does not
            // support.
            String algorithm = pinnedDiscovery == null ? "RS256" : key.path("alg").asText("");
            if (!algorithms.contains(algorithm)
                || !OidcSigningKey.supports(key, algorithm)) {
                continue;
            }
            var keyId = key.path("kid").asText("");
            // Identifiers are checked only on keys that survived the filter; two usable keys
            // sharing a kid reject the whole set rather than letting lookup pick one.
            if (!key.path("kid").isTextual() || keyId.isBlank() || keyId.length() > 256
                || !identifiers.add(keyId)) {
                throw new TokenValidationException("OIDC JWKS key identifiers are invalid or ambiguous");
            }
            result.put(keyId, OidcSigningKey.read(key, algorithm));
        }
        return Map.copyOf(result);
    }

    private static void assertRegisteredClaims(JsonNode claims, TokenValidationRequest request) {
        assertIssuerAndAudience(claims, request);
        // Subject must be non-blank text here, while validateLogout accepts a missing sub when sid
        // is present.
        if (!claims.path("sub").isTextual() || claims.path("sub").asText("").isBlank()) {
            throw new TokenValidationException("Token subject is missing");
        }
        var tokenUse = claims.path("token_use").asText("");
        // A mismatch is rejected only when both the expected and the claimed use are non-blank, so
        // a token without token_use passes this test.
        if (!request.expectedTokenUse().isBlank() && !tokenUse.isBlank()
            && !request.expectedTokenUse().equals(tokenUse)) {
            throw new TokenValidationException("Token use does not match");
        }
        assertTemporalClaims(claims, request);
    }

    private static void assertIssuerAndAudience(JsonNode claims, TokenValidationRequest request) {
        // iss must be text equal to the request issuer; a numeric iss is refused even if its text
        // form would match.
        if (!claims.path("iss").isTextual() || !Objects.equals(request.issuer(), claims.path("iss").asText(""))) {
            throw new TokenValidationException("Token issuer does not match");
        }
        var audiences = audiences(claims.path("aud"));
        // At least one token audience must be among the request audiences; an empty aud array
        // gives an empty list and therefore fails.
        if (audiences.stream().noneMatch(request.audiences()::contains)) {
            throw new TokenValidationException("Token audience does not match this application");
        }
    }

    /**
     * All of iat, nbf and exp are required here, and leeway widens each clock bound: with now 1000
     * and leeway 30, an nbf up to 1030 and an exp above 970 pass.
     */
    private static void assertTemporalClaims(JsonNode claims, TokenValidationRequest request) {
        Instant issuedAt = instant(claims, "iat");
        Instant notBefore = instant(claims, "nbf");
        Instant expiresAt = instant(claims, "exp");
        if (issuedAt == null) {
            throw new TokenValidationException("Token issued-at claim is missing");
        }
        if (notBefore == null) {
            throw new TokenValidationException("Token not-before claim is missing");
        }
        if (expiresAt == null) {
            throw new TokenValidationException("Token expiration claim is missing");
        }
        // Issue and start times must both lie strictly before expiry, independently of the clock.
        if (!expiresAt.isAfter(issuedAt) || !expiresAt.isAfter(notBefore)) {
            throw new TokenValidationException("Token validity interval is invalid");
        }
        Instant now = request.now();
        if (issuedAt.isAfter(now.plus(request.leeway()))) {
            throw new TokenValidationException("Token issued-at claim is in the future");
        }
        if (notBefore.isAfter(now.plus(request.leeway()))) {
            throw new TokenValidationException("Token is not valid yet");
        }
        if (!expiresAt.isAfter(now.minus(request.leeway()))) {
            throw new TokenValidationException("Token has expired");
        }
    }

    /**
     * Runs only after every check, so the times are non-null; name falls back to the subject and
     * the other optional strings to empty when absent, and the raw claims node is passed along.
     */
    private static JwtClaims toClaims(JsonNode claims) {
        var subject = claims.path("sub").asText("");
        return new JwtClaims(
                claims.path("iss").asText(),
                subject,
                audiences(claims.path("aud")),
                instant(claims, "iat"),
                instant(claims, "nbf"),
                instant(claims, "exp"),
                claims.path("token_use").asText(""),
                claims.path("tenant_id").asText(""),
                claims.path("name").asText(subject),
                claims.path("email").asText(""),
                claims);
    }

    private static JsonNode decodeJson(String base64UrlValue, String part) {
        try {
            byte[] decoded = base64Url.decode(base64UrlValue);
            // Re-encoding must reproduce the input exactly, so only the one canonical base64url
            // spelling of the bytes is accepted.
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(base64UrlValue)) {
                throw new IllegalArgumentException();
            }
            return readJson(decoded, "JWT " + part + " is not valid JSON");
        } catch (RuntimeException failure) {
            throw new TokenValidationException("JWT " + part + " is invalid");
        }
    }

    /**
     * Accepts a single string or an array of non-blank strings; any other type, including a
     * missing aud, throws.
     */
    private static List<String> audiences(JsonNode audienceClaim) {
        if (audienceClaim.isArray()) {
            var values = new ArrayList<String>();
            audienceClaim.elements().forEachRemaining(value -> {
                if (!value.isTextual() || value.asText().isBlank()) {
                    throw new TokenValidationException("Token audience is invalid");
                }
                values.add(value.asText());
            });
            return values;
        }
        if (audienceClaim.isTextual()) {
            return List.of(audienceClaim.asText(""));
        }
        throw new TokenValidationException("Token audience is invalid");
    }

    private static Instant instant(JsonNode claims, String field) {
        JsonNode value = claims.path(field);
        // Only absence yields null; an explicit null, a fraction such as 1.5, a string or a value
        // beyond long range is rejected, and a long outside Instant's range makes ofEpochSecond
        // throw, which is reported the same way.
        if (value.isMissingNode()) {
            return null;
        }
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
            throw new TokenValidationException("Token time claim is invalid");
        }
        try {
            return Instant.ofEpochSecond(value.longValue());
        } catch (RuntimeException failure) {
            throw new TokenValidationException("Token time claim is invalid");
        }
    }

    private static JsonNode readJson(Object content, String message) {
        try {
            var result = content instanceof byte[] bytes ? JSON.readTree(bytes)
                    : JSON.readTree(String.valueOf(content));
            // Empty input gives null or a missing node, and a non-object root such as an array
            // fails the same test; the catch turns any parser or check failure into the given
            // message.
            if (result == null || !result.isObject()) {
                throw new IllegalArgumentException();
            }
            return result;
        } catch (Exception e) {
            throw new TokenValidationException(message);
        }
    }
}
