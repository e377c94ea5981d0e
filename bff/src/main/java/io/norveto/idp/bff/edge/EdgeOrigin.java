/*
 * Turns a request carrying FZC or FZC-Sig headers into a verified https origin, and returns empty
 * only when both headers are absent. resolve hashes the method, path, query, FZC values and
 * WebSocket key into a reference. It then either verifies the signature, which stores a one-time
 * EdgeRequestProof through remember, or, for socket events after the handshake, checks the stored
 * proof bound to the socket session. Results are cached in the current DeserializingMessage
 * context, so repeated lookups in one message skip that work. Keys load lazily once, and every
 * 64th verification also purges this application's expired proofs.
 */
package io.norveto.idp.bff.edge;

import io.norveto.common.api.modeling.ModelDeletionCascade;
import io.norveto.common.application.PropertySource;
import io.norveto.edge.verifier.FzcHeaderLookup;
import io.norveto.edge.verifier.FzcKeySet;
import io.norveto.edge.verifier.FzcOriginRequest;
import io.norveto.edge.verifier.FzcOriginVerifier;
import io.norveto.edge.verifier.FzcVerificationException;
import io.norveto.edge.verifier.FzcVerifierConfig;
import io.norveto.idp.client.OidcDependencyUnavailableException;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.modeling.ModelCommitConflictException;
import io.norveto.sdk.web.WebRequest;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

/// Resolves a verified Norveto Edge context into its browser-selected HTTPS origin.
public final class EdgeOrigin {
    /**
     * Mixed into every digest and used to filter proof lookups and purges, so proofs of different
     * applications stay apart.
     */
    private final String applicationId;
    private final PropertySource properties;
    /**
     * Counts verifications; a purge runs when the value before incrementing is a multiple of 64,
     * that is on the 1st, 65th and 129th call.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Loaded on first use by keys(); volatile so the unlocked first read sees a fully published
     * key set.
     */
    private volatile FzcKeySet keys;

    public EdgeOrigin(String applicationId, PropertySource properties) {
        this.applicationId = applicationId;
        this.properties = properties;
    }

    /// Verifies an Edge context and binds it to the current logical request, or returns an empty value for ordinary
    /// origin traffic.
    public Optional<String> resolve(WebRequest request) {
        // Either header alone is enough to enter verification; only when both are absent is the
        // request treated as ordinary traffic.
        if (request.getHeaders("FZC").isEmpty() && request.getHeaders("FZC-Sig").isEmpty()) {
            return Optional.empty();
        }
        try {
            // Socket events arrive with WS_-prefixed methods, and the signed request is checked as
            // the GET that opened the socket.
            var websocket = request.getMethod().startsWith("WS_");
            var fzcRequest = FzcOriginRequest.fromTargetAndHeaders(websocket ? "GET" : request.getMethod(),
                    request.getPath(), FzcHeaderLookup.fromMap(Map.of(
                            "FZC", request.getHeaders("FZC"),
                            "FZC-Sig", request.getHeaders("FZC-Sig"))));
            // digest length-prefixes each part, so the parts "ab","c" and "a","bc" hash
            // differently; a missing Sec-WebSocket-Key contributes the text "null".
            var reference = "bff-edge-proof-" + digest(applicationId, fzcRequest.method(), fzcRequest.path(),
                    fzcRequest.query(), fzcRequest.fzc(), fzcRequest.fzcSig(),
                    String.valueOf(request.getHeader("Sec-WebSocket-Key")));
            var socketId = WebRequest.getSocketSessionId(request.getMetadata());
            // Method and socket id are added so that a handshake and later socket events sharing
            // one reference are cached under separate keys.
            var cacheKey = reference + ":" + request.getMethod() + ":" + socketId;
            var message = DeserializingMessage.getCurrent();
            var resolved = message == null ? null
                    : message.getContext(ResolvedOrigins.class).orElse(null);
            // The owner check stops another EdgeOrigin instance, with its own application id or
            // settings, from reusing this instance's results in the same message.
            if (resolved != null && resolved.owner == this && resolved.values.containsKey(cacheKey)) {
                return Optional.of(resolved.values.get(cacheKey));
            }
            // Reading the policy first makes a missing allowed-hosts setting fail both the verify
            // and socket paths with IllegalArgumentException.
            var policy = policy();
            // Only the handshake is signature-verified; WS_OPEN and later socket methods rely on
            // the proof stored during that handshake.
            var origin = websocket && !request.getMethod().equals("WS_HANDSHAKE")
                    ? socketOrigin(reference, socketId, request.getMethod())
                    : verify(fzcRequest, reference, websocket, policy);
            if (message != null) {
                if (resolved == null || resolved.owner != this) {
                    resolved = new ResolvedOrigins(this);
                    message.putContext(ResolvedOrigins.class, resolved);
                }
                resolved.values.put(cacheKey, origin);
            }
            return Optional.of(origin);
        } catch (FzcVerificationException rejected) {
            // Verifier detail is dropped, so callers see one generic rejection.
            throw new IllegalArgumentException("Invalid Edge context");
        }
    }

    private String verify(FzcOriginRequest request, String reference, boolean websocket, FzcVerifierConfig policy) {
        // Freshness checks use Norveto.currentTime() rather than the JVM clock. The zone is fixed
        // to UTC, and withZone returns this clock unchanged.
        var clock = new Clock() {
            @Override
            public ZoneId getZone() {
                return ZoneOffset.UTC;
            }

            @Override
            public Clock withZone(ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                return Norveto.currentTime();
            }
        };
        // The callback gets the key id, nonce and token times and stores a proof whose id is the
        // nonce digest, so a reused kid and nonce pair collides in remember. WebSocket proofs stay
        // retained for 24 hours after issuance, while acceptUntil keeps the signature expiry.
        var verifier = new FzcOriginVerifier(keys(), (kid, nonceId, issuedAt, expiresAt) -> {
            var proofId = new EdgeRequestId("bff-edge-nonce-" + digest(applicationId, kid, nonceId));
            var authority = authority(request);
            var proof = new EdgeRequestProof(proofId, applicationId, reference, "https://" + authority, expiresAt,
                    websocket ? issuedAt.plus(Duration.ofHours(24)) : expiresAt, websocket, null);
            remember(proof);
        }, clock, FzcOriginVerifier.DEFAULT_FRESHNESS_WINDOW, policy);
        var verified = verifier.verify(request);
        // Reached only after verify returns, so a rejected request never triggers a purge.
        if (requests.getAndIncrement() % 64 == 0) {
            discardExpiredProofs();
        }
        return "https://" + verified.authority();
    }

    private String socketOrigin(String reference, String socketId, String method) {
        // The socket id comes from the request metadata; without one the proof cannot be tied to a
        // connection.
        if (socketId == null || socketId.isBlank()) {
            throw new IllegalArgumentException("Missing socket binding");
        }
        Graph<EdgeRequestProof> graph = Norveto.loadCurrentGraph(new EdgeRequestId(reference));
        EdgeRequestProof proof = graph.get();
        // The proof must exist, come from a WebSocket handshake of this application, and still be
        // before retainUntil.
        if (proof == null || !proof.websocket() || !proof.applicationId().equals(applicationId)
                || !Norveto.currentTime().isBefore(proof.retainUntil())) {
            throw new IllegalArgumentException("Invalid socket binding");
        }
        // First use binds the socket: only WS_OPEN before acceptUntil may claim the proof, and
        // compareAndSet fails if another writer changed it first, so only one socket wins.
        // Afterwards every event must carry that same socket id.
        if (proof.socketId() == null) {
            if (!method.equals("WS_OPEN") || !Norveto.currentTime().isBefore(proof.acceptUntil())
                    || !graph.compareAndSet(proof.bindSocket(socketId))) {
                throw new IllegalArgumentException("Invalid socket binding");
            }
        } else if (!proof.socketId().equals(socketId)) {
            throw new IllegalArgumentException("Invalid socket binding");
        }
        // Authorities are checked against the current configuration, so removing a host also
        // blocks sockets that were bound earlier.
        if (!allowedAuthorities().contains(URI.create(proof.origin()).getRawAuthority())) {
            throw new IllegalArgumentException("Unexpected Edge authority");
        }
        return proof.origin();
    }

    private void remember(EdgeRequestProof proof) {
        try {
            // Remember.apply throws when a proof with this id already exists, which is how a
            // reused nonce shows up; the commit is joined before continuing.
            Norveto.assertAndApply(new EdgeRequestProof.Remember(proof.id(), proof));
            Norveto.commit().join();
        } catch (RuntimeException failure) {
            Throwable cause = failure;
            // join wraps failures in CompletionException, possibly nested, so the loop unwraps to
            // the root cause before classifying it.
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            // An existing proof or a conflicting commit means replay; any other failure is
            // reported as the dependency being unavailable.
            if (cause instanceof IllegalArgumentException || cause instanceof ModelCommitConflictException) {
                throw new IllegalArgumentException("Replayed Edge context");
            }
            throw new OidcDependencyUnavailableException();
        }
    }

    private List<String> allowedAuthorities() {
        var configured = properties.get("norveto.auth.edge.allowed-hosts");
        if (configured == null || configured.isBlank()) {
            throw new IllegalArgumentException("Missing trusted Edge authorities");
        }
        // Entries are split on commas and trimmed, e.g. " host1, host2:8443" yields [host1,
        // host2:8443].
        return Arrays.stream(configured.split(",")).map(String::trim).toList();
    }

    private FzcVerifierConfig policy() {
        return FzcVerifierConfig.forAuthorities(allowedAuthorities());
    }

    private String authority(FzcOriginRequest request) {
        // A verifier whose callback always throws, used only to read the authority the request
        // claims, for storing in the proof.
        var parser = new FzcOriginVerifier(keys(), (kid, nonceId, issuedAt, expiresAt) -> {
            throw new IllegalStateException("Authority parser cannot accept requests");
        });
        return parser.parseUnverifiedAuthority(request).normalizedAuthority();
    }

    /**
     * Double-checked locking: the second read under the lock stops two threads from loading keys
     * twice. A load failure leaves keys null, so the next call retries.
     */
    private FzcKeySet keys() {
        var current = keys;
        if (current == null) {
            synchronized (this) {
                current = keys;
                if (current == null) {
                    try {
                        current = keys = FzcKeySet.fromPublicVerificationSource(
                                properties.get("norveto.auth.edge.public-jwks-file"),
                                properties.get("norveto.auth.edge.public-authority"));
                    } catch (RuntimeException unavailable) {
                        throw new OidcDependencyUnavailableException();
                    }
                }
            }
        }
        return current;
    }

    private void discardExpiredProofs() {
        // Takes at most 128 of this application's proofs dated before one second ago per purge,
        // and deletes each one in turn without cascading, joining every deletion.
        var expired = Norveto.search(EdgeRequestProof.class).match(applicationId, "applicationId")
                .before(Norveto.currentTime().minusSeconds(1)).<EdgeRequestProof>fetch(128);
        for (var proof : expired) {
            Norveto.get().modelRepository()
                    .deleteModel(proof.id(), ModelDeletionCascade.NONE)
                    .join();
        }
    }

    /**
     * Each part gets a 4-byte big-endian length prefix so different splits cannot collide; the
     * result is 64 lowercase hex characters.
     */
    private static String digest(String... parts) {
        try {
            var hash = MessageDigest.getInstance("SHA-256");
            for (var part : parts) {
                var bytes = part.getBytes(StandardCharsets.UTF_8);
                hash.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
                hash.update(bytes);
            }
            return HexFormat.of().formatHex(hash.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Per-message cache of resolved origins keyed by reference, method and socket id, tagged with
     * the EdgeOrigin that filled it.
     */
    private static final class ResolvedOrigins {
        private final EdgeOrigin owner;
        private final Map<String, String> values = new HashMap<>();

        private ResolvedOrigins(EdgeOrigin owner) {
            this.owner = owner;
        }
    }
}
