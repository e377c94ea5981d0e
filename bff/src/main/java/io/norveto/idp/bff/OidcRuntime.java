/*
 * Holds one application's OIDC settings and lazily builds its login coordinator, session store,
 * session protection and client credentials. The coordinator is rebuilt from issuer discovery at
 * most once every 300 seconds of Norveto time. Each rebuild requires the issuer's authorization,
 * token and JWKS endpoints to share the issuer's origin. Outbound calls go through send, which
 * reaches only that origin. Session protection comes from explicit Capabilities when they are
 * given; otherwise file or key-ring protection is created on the first seal or open. The remaining
 * methods derive public and frontend origins, allowed login parameters and the provider logout
 * URI, with requireHttp accepting plain http only for local hosts.
 */
package io.norveto.idp.bff;

import io.norveto.common.application.PropertySource;
import io.norveto.idp.bff.edge.EdgeOrigin;
import io.norveto.idp.bff.session.BffLoginCoordinator;
import io.norveto.idp.bff.session.BffSessionCoordinator;
import io.norveto.idp.bff.session.BrowserHandle;
import io.norveto.idp.bff.session.FileSessionProtection;
import io.norveto.idp.bff.session.KeyRingSessionProtection;
import io.norveto.idp.bff.session.ModelBffSessionStore;
import io.norveto.idp.bff.session.SecretValue;
import io.norveto.idp.bff.session.SessionProtection;
import io.norveto.idp.client.FormCodec;
import io.norveto.idp.client.OidcClientAuthentication;
import io.norveto.idp.client.OidcClientCredentials;
import io.norveto.idp.client.OidcDependencyUnavailableException;
import io.norveto.idp.client.OidcDiscovery;
import io.norveto.idp.client.OidcDiscoveryDocument;
import io.norveto.idp.client.OidcTenantConfig;
import io.norveto.idp.client.OidcTransport;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.web.RedirectPolicy;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebRequestSettings;
import io.norveto.sdk.web.WebResponse;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Runtime owner for the custom OIDC profile and its server-side session protection lifecycle. */
final class OidcRuntime {
    private static final String PREFIX = "norveto.auth.oidc.";

    private final String applicationId;
    /**
     * The configured or cluster context when sessions are shared; otherwise the application id.
     */
    private final String sessionContext;
    private final boolean sharedSessions;
    private final PropertySource properties;
    private final OidcIntegration.Capabilities capabilities;
    private final EdgeOrigin edgeOrigin;
    /**
     * Volatile because the lazy protection below reads it outside the lock before double-checking.
     */
    private volatile SessionProtection protection;
    private ModelBffSessionStore sessions;
    private OidcClientCredentials credentials;
    private BffLoginCoordinator coordinator;
    private OidcDiscoveryDocument discovery;
    /**
     * Starts at Instant.MIN so the first coordinator call always builds.
     */
    private Instant expiresAt = Instant.MIN;

    OidcRuntime(String applicationId, PropertySource properties) {
        this(applicationId, properties, null);
    }

    OidcRuntime(String applicationId, PropertySource properties, OidcIntegration.Capabilities capabilities) {
        this.applicationId = applicationId;
        this.properties = properties;
        this.capabilities = capabilities;
        // session-context takes precedence over cluster-id; setting either one makes sessions
        // shared across applications.
        String configuredContext = value("norveto.auth.session-context",
                value("norveto.cluster-id", null));
        sharedSessions = configuredContext != null;
        sessionContext = sharedSessions ? configuredContext : applicationId;
        edgeOrigin = new EdgeOrigin(applicationId, properties);
    }

    /**
     * Synchronized so concurrent callers share a single build. Invalid settings raised as
     * IllegalArgumentException, for example a malformed URI, a bad encryption mode or a
     * non-positive duration, surface as a dependency being unavailable.
     */
    synchronized BffLoginCoordinator coordinator(String callback) {
        try {
            return loadCoordinator(callback);
        } catch (IllegalArgumentException invalidConfiguration) {
            throw new OidcDependencyUnavailableException();
        }
    }

    private BffLoginCoordinator loadCoordinator(String callback) {
        // A coordinator is reused for 300 seconds of Norveto time. A different callback passed
        // during that window takes effect only on the next rebuild.
        if (coordinator != null && Norveto.currentTime().isBefore(expiresAt)) {
            return coordinator;
        }
        // The issuer is read untrimmed here and must be a non-blank http(s) URI.
        String issuer = properties.get(PREFIX + "issuer");
        if (issuer == null || issuer.isBlank()) {
            throw new OidcDependencyUnavailableException();
        }
        URI origin = URI.create(issuer);
        requireHttp(origin);
        // The transport is bound to the issuer origin, so discovery and every later coordinator
        // request pass through send's origin check.
        OidcTransport transport = request -> send(origin, request);
        OidcDiscoveryDocument metadata = OidcDiscovery.discover(issuer, transport);
        // port() fills in defaults, so an issuer without a port matches an https endpoint on
        // explicit port 443. A different host or scheme fails the rebuild.
        for (String endpoint : new String[]{metadata.authorizationEndpoint(), metadata.tokenEndpoint(),
                metadata.jwksUri()}) {
            if (!sameOrigin(origin, URI.create(endpoint))) {
                throw new OidcDependencyUnavailableException();
            }
        }
        // The client id defaults to the application id, and the resource audience defaults to the
        // client id.
        String clientId = value(PREFIX + "client-id", applicationId);
        OidcTenantConfig config = new OidcTenantConfig(issuer, clientId, callback,
                value(PREFIX + "resource-audience", clientId),
                value(PREFIX + "scope", "openid profile email"));
        // "none" is refused when explicit custody is set. private_key_jwt uses Capabilities'
        // authentication if present, else the key file loaded by authenticate. Any other method
        // fails.
        OidcClientAuthentication authentication = switch (value(PREFIX + "token-endpoint-auth-method", "private_key_jwt")) {
            case "none" -> {
                if (capabilities != null) {
                    throw new OidcDependencyUnavailableException();
                }
                yield OidcClientCredentials.none();
            }
            case "private_key_jwt" -> capabilities == null ? this::authenticate : capabilities.clientAuthentication();
            default -> throw new OidcDependencyUnavailableException();
        };
        // The lifetime defaults to eight hours; an unset renewal window is passed on as null.
        Duration sessionLifetime = duration("session-lifetime", Duration.ofHours(8));
        Duration renewalWindow = duration("session-renewal-window", null);
        coordinator = new BffLoginCoordinator(config, metadata, transport, authentication,
                Set.of("RS256", "PS256", "ES256", "EdDSA"), sessionStore(), Duration.ofMinutes(5), sessionLifetime,
                renewalWindow);
        // Discovery is stored together with the coordinator so providerLogoutUri reads the
        // document from the latest successful build.
        discovery = metadata;
        // Set only after a successful build. A failed rebuild throws before this line, leaving the
        // expiry in the past so the next call retries.
        expiresAt = Norveto.currentTime().plusSeconds(300);
        return coordinator;
    }

    /**
     * Built once and cached. The mode must be absent, "true" or "false", compared untrimmed;
     * absent means encrypted.
     */
    private synchronized ModelBffSessionStore sessionStore() {
        if (sessions != null) {
            return sessions;
        }
        String mode = properties.get("norveto.auth.session-encryption-enabled");
        if (mode != null && !mode.equals("true") && !mode.equals("false")) {
            throw new IllegalArgumentException("Session encryption must be true or false");
        }
        // Unencrypted storage is allowed only without explicit custody.
        if ("false".equals(mode)) {
            if (capabilities != null) {
                throw new IllegalArgumentException("Explicit custody requires encrypted sessions");
            }
            return sessions = ModelBffSessionStore.unencrypted(applicationId, sessionContext);
        }
        if (capabilities != null) {
            return sessions = new ModelBffSessionStore(applicationId, sessionContext,
                    capabilities.sessionProtection());
        }
        // Defers choosing and loading key material until the first seal or open, so a missing key
        // file fails only when a session is actually protected. The lock is double-checked on
        // OidcRuntime.this.
        SessionProtection lazyProtection = new SessionProtection() {
            private SessionProtection get() {
                SessionProtection current = protection;
                if (current == null) {
                    synchronized (OidcRuntime.this) {
                        current = protection;
                        if (current == null) {
                            // Any key-ring value, even a blank one, selects key-ring protection;
                            // only an absent value falls back to the key file.
                            String ring = properties.get("norveto.auth.session-key-ring");
                            protection = current = ring == null
                                    ? new FileSessionProtection(Path.of(value("norveto.auth.session-key-file",
                                    "/run/secrets/norveto-idp/session.jwks")))
                                    : new KeyRingSessionProtection(ring);
                        }
                    }
                }
                return current;
            }

            @Override
            public SessionProtection.SealedValue seal(SessionProtection.Context context, SecretValue value) {
                return get().seal(context, value);
            }

            @Override
            public SecretValue open(SessionProtection.Context context, SessionProtection.SealedValue value) {
                return get().open(context, value);
            }
        };
        return sessions = new ModelBffSessionStore(applicationId, sessionContext, lazyProtection);
    }

    String sessionCookieContext(String applicationPath) {
        // With shared sessions, every application in the context derives the same cookie id;
        // otherwise the id is derived from the application path.
        return Norveto.idForName(sharedSessions ? "session:" + sessionContext : applicationPath);
    }

    Optional<BffSessionCoordinator.SessionIdentity> sessionIdentity(String callback, BrowserHandle cookie) {
        // With shared sessions, the identity is read straight from the store. It is returned when
        // empty or when it belongs to another client. For example, with client id "a" and a stored
        // identity for client "b", it is returned without touching the coordinator. Only this
        // client's sessions go through lifecycle access.
        if (sharedSessions) {
            String issuer = value(PREFIX + "issuer", null);
            if (issuer == null) {
                throw new OidcDependencyUnavailableException();
            }
            var identity = BffSessionCoordinator.readIdentity(sessionStore(), cookie, issuer);
            if (identity.isEmpty() || !value(PREFIX + "client-id", applicationId).equals(identity.get().client())) {
                return identity;
            }
        }
        return coordinator(callback).sessionLifecycle().access(cookie, Duration.ofSeconds(8)).map(access -> {
            // The access is closed once its fields are copied into the immutable identity.
            try (access) {
                return new BffSessionCoordinator.SessionIdentity(access.issuer(), access.client(), access.subject(),
                        access.csrf(), access.identityClaims());
            }
        });
    }

    /**
     * The private_key_jwt authentication. It reads the JWK file once and caches the credentials
     * only after they have signed a request successfully. Any failure, including the size check,
     * becomes OidcDependencyUnavailableException.
     */
    private synchronized void authenticate(Map<String, Object> form, String client, String endpoint) {
        if (credentials != null) {
            credentials.addToTokenRequest(form, client, endpoint);
            return;
        }
        byte[] bytes = null;
        try {
            Path file = Path.of(value(PREFIX + "client-private-jwk-file", "/run/secrets/norveto-idp/client.jwk"));
            if (!Files.isRegularFile(file)) {
                throw new OidcDependencyUnavailableException();
            }
            try (InputStream input = Files.newInputStream(file)) {
                // Reading one byte past the limit detects a file over 16384 bytes without reading
                // all of it.
                bytes = input.readNBytes(16385);
            }
            if (bytes.length > 16384) {
                throw new OidcDependencyUnavailableException();
            }
            var loaded = OidcClientCredentials.privateKeyJwt(new String(bytes, StandardCharsets.UTF_8));
            loaded.addToTokenRequest(form, client, endpoint);
            credentials = loaded;
        } catch (Exception ignored) {
            throw new OidcDependencyUnavailableException();
        } finally {
            if (bytes != null) {
                // Zeroes the raw key bytes on both success and failure.
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    String publicOrigin(WebRequest request) {
        // The edge origin is resolved up front but is used only when no external base URL is
        // configured.
        Optional<String> verifiedOrigin = edgeOrigin.resolve(request);
        String configured = properties.get("norveto.auth.external-base-url");
        if (configured != null && !configured.isBlank()) {
            URI uri = URI.create(configured);
            requireHttp(uri);
            // The configured URL must be a bare origin, with an optional trailing slash, and is
            // returned without the slash.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null || !(uri.getRawPath().isEmpty()
                    || uri.getRawPath().equals("/"))) {
                throw new IllegalArgumentException();
            }
            return uri.getScheme() + "://" + uri.getRawAuthority();
        }
        if (verifiedOrigin.isPresent()) {
            return verifiedOrigin.get();
        }
        var hosts = request.getHeaders("Host");
        // Zero or repeated Host headers are rejected.
        if (hosts.size() != 1) {
            throw new IllegalArgumentException("One public Host is required");
        }
        // The host is assumed to be https. A Host with a path or user info fails the checks.
        URI uri = URI.create("https://" + hosts.getFirst());
        requireHttp(uri);
        if (!uri.getRawPath().isEmpty() || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException();
        }
        return localHost(uri.getHost()) ? "http://" + uri.getRawAuthority() : uri.toASCIIString();
    }

    String frontendOrigin(String publicOrigin) {
        // Defaults to the public origin and is normalised to scheme and authority, as for the
        // external base URL.
        URI uri = URI.create(value("norveto.auth.frontend-origin", publicOrigin));
        requireHttp(uri);
        if (uri.getRawQuery() != null || uri.getRawFragment() != null || !(uri.getRawPath().isEmpty()
                || uri.getRawPath().equals("/"))) {
            throw new IllegalArgumentException();
        }
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    Map<String, String> loginParameters(Map<String, String> query) {
        // Comma-separated names are trimmed when compared. An unset property splits into a single
        // empty entry, leaving only prompt allowed.
        var allowed = new HashSet<>(Arrays.asList(value(PREFIX + "login-parameters", "").split(",")));
        allowed.add("prompt");
        var parameters = new LinkedHashMap<String, String>();
        query.forEach((name, value) -> {
            // returnTo is dropped silently; any other name outside the list rejects the whole
            // query.
            if (name.equals("returnTo")) {
                return;
            }
            if (allowed.stream().noneMatch(p -> p.trim().equals(name))) {
                throw new IllegalArgumentException();
            }
            parameters.put(name, value);
        });
        return parameters;
    }

    synchronized String providerLogoutUri(String callback, String publicOrigin) {
        // Called for its side effect of refreshing discovery within the synchronized block.
        coordinator(callback);
        String endpoint = discovery.endSessionEndpoint();
        // The end-session endpoint must exist, share the issuer's origin, and carry no query or
        // fragment, because parameters are appended with "?".
        if (endpoint == null || endpoint.isBlank() || !sameOrigin(URI.create(discovery.issuer()), URI.create(endpoint))
                || URI.create(endpoint).getRawQuery() != null || URI.create(endpoint).getRawFragment() != null) {
            throw new OidcDependencyUnavailableException();
        }
        String frontend = frontendOrigin(publicOrigin);
        String redirect = value(PREFIX + "post-logout-redirect-uri", frontend + "/");
        URI destination = URI.create(redirect);
        // The post-logout redirect defaults to the frontend root and must stay on the frontend
        // origin without a fragment.
        if (!sameOrigin(URI.create(frontend), destination) || destination.getRawFragment() != null) {
            throw new OidcDependencyUnavailableException();
        }
        return endpoint + "?" + FormCodec.encode(Map.of("client_id", value(PREFIX + "client-id", applicationId),
                "post_logout_redirect_uri", redirect));
    }

    private Duration duration(String key, Duration fallback) {
        String configured = properties.get(PREFIX + key);
        if (configured == null || configured.isBlank()) {
            return fallback;
        }
        // ISO-8601 text such as "PT8H". "PT0.5S" is rejected because of its nanos, and "PT0S"
        // because it is zero.
        Duration duration = Duration.parse(configured.trim());
        if (duration.isZero() || duration.isNegative() || duration.getNano() != 0) {
            throw new IllegalArgumentException("Session durations must be positive whole seconds");
        }
        return duration;
    }

    private String value(String key, String fallback) {
        String value = properties.get(key);
        // Trims values and treats blank as unset.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    @SuppressWarnings("resource")
    private static WebResponse send(URI issuer, WebRequest request) {
        URI target = URI.create(request.getPath());
        // Refuses any target off the issuer origin or carrying a query or fragment. This check
        // runs outside the try block, so its exceptions propagate as thrown.
        if (!sameOrigin(issuer, target) || target.getRawQuery() != null || target.getRawFragment() != null) {
            throw new OidcDependencyUnavailableException();
        }
        try {
            // No redirects or retries and an eight-second timeout, so a slow or redirecting issuer
            // fails fast.
            var response = Norveto.sendWebRequestAndWait(request, WebRequestSettings.builder()
                    .useNativeHttpClient(true)
                    .redirectPolicy(RedirectPolicy.NEVER)
                    .maxRetries(0)
                    .timeout(Duration.ofSeconds(8))
                    .build());
            var body = response.getPayloadAs(String.class);
            // Bodies over 262144 UTF-8 bytes are rejected.
            if (body != null && body.getBytes(StandardCharsets.UTF_8).length > 256 * 1024) {
                throw new OidcDependencyUnavailableException();
            }
            return response;
        } catch (RuntimeException ignored) {
            // Every runtime failure of the call is reported as the issuer being unavailable.
            throw new OidcDependencyUnavailableException();
        }
    }

    private static boolean sameOrigin(URI a, URI b) {
        // Only b is validated, so the caller must pass an already checked a.
        requireHttp(b);
        return a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b);
    }

    private static int port(URI uri) {
        // A missing port (-1) becomes 443 for https and 80 otherwise.
        return uri.getPort() < 0 ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort();
    }

    private static boolean localHost(String host) {
        // URI.getHost keeps brackets on IPv6 literals, hence "[::1]".
        return host.equalsIgnoreCase("localhost") || host.toLowerCase(Locale.ROOT).endsWith(".localhost")
               || host.equals("127.0.0.1") || host.equals("[::1]");
    }

    private static void requireHttp(URI uri) {
        // && binds tighter than ||, so http passes only for a local host, while https passes for
        // any host. The port may be unset (-1) but not 0 or above 65535.
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() == 0 || uri.getPort() > 65535
            || !("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())
                && localHost(uri.getHost()))) {
            throw new IllegalArgumentException("HTTPS is required; HTTP is local-only");
        }
    }
}
