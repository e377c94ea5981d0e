/*
 * Keeps at most one live integration per Norveto client in a static weak map: register creates or
 * reuses it, and current() finds it again through the ambient Norveto.get() client. When
 * OidcApplicationRoutes.isEnabled, registration builds an OidcEndpoint over an OidcRuntime and
 * registers its handlers. It also hooks cancel into shutdown. The static helpers look up the
 * current integration and run each endpoint call inside that integration's own norveto.apply. Once
 * cancelled, an integration reports itself as inactive, and a later register call builds a fresh
 * one that replaces the map entry.
 */
package io.norveto.idp.bff;

import io.norveto.common.Registration;
import io.norveto.common.application.PropertySource;
import io.norveto.idp.bff.session.BffSessionCoordinator;
import io.norveto.idp.bff.session.SessionProtection;
import io.norveto.idp.client.OidcApplicationRoutes;
import io.norveto.idp.client.OidcClient;
import io.norveto.idp.client.OidcClientAuthentication;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.tracking.handling.authentication.UnauthenticatedException;
import io.norveto.sdk.web.SocketSession;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Registers the OIDC endpoints for a Norveto client and gives access to the identity and resources of its
 * server-side sessions.
 */
@SuppressWarnings("ClassCanBeRecord")
public final class OidcIntegration implements Registration, AutoCloseable {
    /**
     * Explicit custody composition; record equality over both components decides in register
     * whether a repeated registration conflicts with the live one.
     */
    public record Capabilities(OidcClientAuthentication clientAuthentication, SessionProtection sessionProtection) {
        public Capabilities {
            Objects.requireNonNull(clientAuthentication, "clientAuthentication");
            Objects.requireNonNull(sessionProtection, "sessionProtection");
        }
    }

    /**
     * Weak keys and weak values, so an entry vanishes once the client or the integration is
     * unreachable. Reads and writes happen under the class monitor, either through synchronized
     * register or explicit blocks in current and cancel.
     */
    private static final Map<Client, WeakReference<OidcIntegration>> registrations = new WeakHashMap<>();

    /**
     * Set once by cancel and never cleared; every endpoint use checks it first.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Norveto norveto;
    private PropertySource properties;
    /**
     * Stays null when the routes are disabled, so callback and backchannelLogout throw and
     * identity lookups return empty.
     */
    private OidcEndpoint endpoint;
    private Registration handlers = Registration.noOp();
    private Registration shutdown = Registration.noOp();
    private Capabilities capabilities;

    private OidcIntegration() {}

    /** Registers the integration using the runtime's configuration source. */
    public static OidcIntegration register(Norveto norveto) {
        return register(norveto, norveto.propertySource());
    }

    /** Idempotently registers the local integration for a Norveto client. */
    public static synchronized OidcIntegration register(Norveto norveto, PropertySource properties) {
        return register(norveto, properties, null);
    }

    /** Registers one explicit server-side custody composition for a Norveto client. */
    public static synchronized OidcIntegration register(Norveto norveto, PropertySource properties,
                                                        Capabilities capabilities) {
        Objects.requireNonNull(norveto, "norveto");
        Objects.requireNonNull(properties, "properties");
        // A live, uncancelled entry is returned as is, which makes repeated registration
        // idempotent.
        var reference = registrations.get(norveto.client());
        var existing = reference == null ? null : reference.get();
        if (existing != null && !existing.cancelled.get()) {
            // A null composition accepts whatever the live integration has. A non-null one must
            // equal it, so registering first with null and then with explicit Capabilities throws,
            // because equals(null) is false.
            if (capabilities != null && !capabilities.equals(existing.capabilities)) {
                throw new IllegalStateException("OIDC integration already has a different custody composition");
            }
            return existing;
        }
        var result = new OidcIntegration();
        result.norveto = norveto;
        result.properties = properties;
        result.capabilities = capabilities;
        if (OidcApplicationRoutes.isEnabled(properties)) {
            // The endpoint is assigned inside apply, so it exists only when the handlers were
            // registered through this client.
            result.handlers = norveto.apply(f -> {
                var routes = OidcApplicationRoutes.from(f.client().applicationId(), properties);
                result.endpoint = new OidcEndpoint(routes, new OidcRuntime(
                        f.client().applicationId(), properties, capabilities));
                return f.registerHandlers(result.endpoint);
            });
        }
        // The shutdown hook cancels the integration, and cancel in turn removes the hook.
        result.shutdown = norveto.beforeShutdown(result::cancel);
        // Overwrites any entry left by a cancelled or collected integration.
        registrations.put(norveto.client(), new WeakReference<>(result));
        return result;
    }

    public WebResponse backchannelLogout(WebRequest request) {
        if (cancelled.get() || endpoint == null) {
            throw new IllegalStateException("OIDC integration is not active");
        }
        return norveto.apply(ignored -> endpoint.backchannelLogout(request));
    }

    public WebResponse callback(WebRequest request) {
        if (cancelled.get() || endpoint == null) {
            throw new IllegalStateException("OIDC integration is not active");
        }
        return norveto.apply(ignored -> endpoint.callback(request));
    }

    /** Resolves resource access for the active session and passes it to the supplied function. */
    @SuppressWarnings({"try", "WeakerAccess"})
    public static <T> T withResourceAccess(WebRequest request, OidcClient.ResourceTokenRequest target,
                                            Function<BffSessionCoordinator.ResourceAccess, T> read) {
        // The lookup uses the ambient Norveto.get() client, not necessarily the instance this
        // integration was registered with.
        var integration = current();
        // A missing, cancelled or route-less integration is reported as a login requirement rather
        // than a configuration fault.
        if (integration == null || integration.cancelled.get() || integration.endpoint == null) {
            throw new UnauthenticatedException("Login required");
        }
        return integration.norveto.apply(ignored -> {
            // The access is closed as soon as read returns or throws, so read must not keep it
            // past the call.
            try (var access = integration.endpoint.resourceAccess(request, target)
                    .orElseThrow(() -> new UnauthenticatedException("Login required"))) {
                return read.apply(access);
            }
        });
    }

    /** Binds socket lifecycle decisions to the identity authenticated during the WebSocket opening request. */
    @SuppressWarnings("WeakerAccess")
    public static SocketSession protectSocket(SocketSession socket, WebRequest openingRequest) {
        Objects.requireNonNull(socket, "socket");
        if (!openingRequest.getMethod().equals("WS_OPEN")) {
            throw new IllegalArgumentException("A socket open request is required");
        }
        var integration = current();
        // Without a registered integration the identity is empty, so the next line rejects the
        // socket.
        var identity = integration == null ? Optional.<OidcUserProvider.Identity>empty()
                : integration.identity(openingRequest);
        var expected = identity.orElseThrow(() -> new UnauthenticatedException("Login required"));
        var issuer = expected.issuer();
        var subject = expected.subject();
        // A copy keeping only path, method and headers, tagged with the socket's session id, is
        // captured for the later checks.
        var request = WebRequest.builder()
                .url(openingRequest.getPath())
                .method("WS_OPEN")
                .headers(openingRequest.getHeaders())
                .build()
                .addMetadata("sessionId", socket.sessionId());
        // Each check re-reads the identity through the integration found at open time. It throws
        // if the session is gone or if the issuer or subject differs from the values captured at
        // open.
        return new OidcSocketSession(socket, () -> {
            var active = integration.identity(request);
            if (active.isEmpty() || !issuer.equals(active.get().issuer())
                || !subject.equals(active.get().subject())) {
                throw new UnauthenticatedException("Login required");
            }
        });
    }

    /** Returns the server-established identity for this HTTP or WebSocket-open request. */
    public static OidcUserProvider.Identity requireIdentity(WebRequest request) {
        return currentIdentity(request).orElseThrow(() -> new UnauthenticatedException("Login required"));
    }

    static Optional<OidcUserProvider.Identity> currentIdentity(WebRequest request) {
        var integration = current();
        return integration == null ? Optional.empty() : integration.identity(request);
    }

    /** The properties the current client's integration was registered with, else the application properties. */
    static PropertySource currentProperties() {
        var integration = current();
        // With no integration, the application properties are adapted to PropertySource through a
        // method reference.
        return integration == null ? ApplicationProperties::getProperty : integration.properties;
    }

    private Optional<OidcUserProvider.Identity> identity(WebRequest request) {
        return cancelled.get() || endpoint == null
                ? Optional.empty() : norveto.apply(ignored -> endpoint.identity(request));
    }

    private static OidcIntegration current() {
        synchronized (OidcIntegration.class) {
            // Returns null if this client never registered or its integration was collected.
            var reference = registrations.get(Norveto.get().client());
            return reference == null ? null : reference.get();
        }
    }

    @Override
    public void cancel() {
        synchronized (OidcIntegration.class) {
            // compareAndSet lets only the first caller tear down, and finally cancels the shutdown
            // hook even when cancelling the handlers throws.
            if (cancelled.compareAndSet(false, true)) {
                try {
                    handlers.cancel();
                } finally {
                    shutdown.cancel();
                }
            }
        }
    }

    @Override
    public void close() {
        // Delegates to cancel so that try-with-resources deregisters.
        cancel();
    }
}
