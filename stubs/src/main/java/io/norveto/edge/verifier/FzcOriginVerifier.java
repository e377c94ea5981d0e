package io.norveto.edge.verifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Norveto Edge verifier.
 *
 * <p>The FZC header is the unpadded base64url of a JSON context
 * {@code {"edge", "authority", "kid", "nonce", "iat", "exp"}} (times in epoch seconds). FZC-Sig is
 * the unpadded base64url RS256 signature, by the key {@code kid} of the key set, over the UTF-8 of
 * {@code method + "\n" + path + "\n" + query + "\n" + FZC}. A context is accepted when the
 * signature holds, {@code edge} is the key set's public authority, the authority is allowed, and
 * it is fresh: issued no later than now, not expired, and neither its age nor its lifetime longer
 * than the freshness window. The accept callback then records the nonce and may refuse a replay.</p>
 */
public final class FzcOriginVerifier {
    public static final Duration DEFAULT_FRESHNESS_WINDOW = Duration.ofMinutes(2);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final FzcKeySet keys;
    private final NonceAcceptor acceptor;
    private final Clock clock;
    private final Duration freshnessWindow;
    private final FzcVerifierConfig config;

    @FunctionalInterface
    public interface NonceAcceptor {
        void accept(String kid, String nonceId, Instant issuedAt, Instant expiresAt);
    }

    public record VerifiedOrigin(String authority) {
    }

    public record UnverifiedAuthority(String normalizedAuthority) {
    }

    /** A verifier for parsing only: with no allowed authorities, it verifies nothing. */
    public FzcOriginVerifier(FzcKeySet keys, NonceAcceptor acceptor) {
        this(keys, acceptor, Clock.systemUTC(), DEFAULT_FRESHNESS_WINDOW, FzcVerifierConfig.forAuthorities(List.of()));
    }

    public FzcOriginVerifier(FzcKeySet keys, NonceAcceptor acceptor, Clock clock, Duration freshnessWindow,
                             FzcVerifierConfig config) {
        this.keys = keys;
        this.acceptor = acceptor;
        this.clock = clock;
        this.freshnessWindow = freshnessWindow;
        this.config = config;
    }

    public VerifiedOrigin verify(FzcOriginRequest request) {
        JsonNode context = context(request);
        String kid = context.path("kid").asText();
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(keys.key(kid));
            signature.update(String.join("\n", request.method(), request.path(), request.query(), request.fzc())
                    .getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getUrlDecoder().decode(request.fzcSig()))) {
                throw new FzcVerificationException("Invalid Edge signature");
            }
        } catch (FzcVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new FzcVerificationException("Invalid Edge signature");
        }
        String authority = authority(context);
        if (!keys.publicAuthority().equals(context.path("edge").asText()) || !config.authorities().contains(authority)) {
            throw new FzcVerificationException("Unexpected Edge authority");
        }
        Instant now = clock.instant();
        Instant issuedAt = Instant.ofEpochSecond(context.path("iat").asLong(0));
        Instant expiresAt = Instant.ofEpochSecond(context.path("exp").asLong(0));
        if (issuedAt.isAfter(now) || !expiresAt.isAfter(now) || !expiresAt.isAfter(issuedAt)
            || Duration.between(issuedAt, now).compareTo(freshnessWindow) > 0
            || Duration.between(issuedAt, expiresAt).compareTo(freshnessWindow) > 0) {
            throw new FzcVerificationException("Stale Edge context");
        }
        String nonce = context.path("nonce").asText();
        if (!nonce.matches("[A-Za-z0-9_-]{16,128}")) {
            throw new FzcVerificationException("Invalid Edge nonce");
        }
        acceptor.accept(kid, nonce, issuedAt, expiresAt);
        return new VerifiedOrigin(authority);
    }

    /** Reads the authority a context names without checking its signature. */
    public UnverifiedAuthority parseUnverifiedAuthority(FzcOriginRequest request) {
        return new UnverifiedAuthority(authority(context(request)));
    }

    private static JsonNode context(FzcOriginRequest request) {
        try {
            JsonNode context = JSON.readTree(Base64.getUrlDecoder().decode(request.fzc()));
            if (context == null || !context.isObject()) {
                throw new IllegalArgumentException();
            }
            return context;
        } catch (Exception e) {
            throw new FzcVerificationException("Invalid Edge context");
        }
    }

    /** Lower-case host with an optional port; the default HTTPS port is dropped. */
    private static String authority(JsonNode context) {
        String authority = context.path("authority").asText().toLowerCase(Locale.ROOT).replaceFirst(":443$", "");
        if (!authority.matches("[a-z0-9.-]+(:[0-9]{1,5})?")) {
            throw new FzcVerificationException("Invalid Edge authority");
        }
        return authority;
    }
}
