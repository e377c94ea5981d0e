/*
 * Serves one application's browser sign-in routes and the helpers the rest of the integration
 * calls. Each routed handler first compares the raw request path with the configured route and
 * answers 404 on a mismatch. It then runs its work through handle, which builds a per-request
 * Context (public origin, callback URI, cookie boundary) and turns the session layer's exceptions
 * into 400, 403 or 503. Login leaves a pending-login cookie keyed by the provider state, and the
 * callback finds it again by that same state, opens the session and replaces one cookie with the
 * other. The identity and resourceAccess helpers skip handle, so their exceptions reach the
 * caller.
 */
package io.norveto.idp.bff;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.idp.bff.session.BffLoginRejectedException;
import io.norveto.idp.bff.session.BffLogoutRejectedException;
import io.norveto.idp.bff.session.BffSessionCoordinator;
import io.norveto.idp.bff.session.BrowserHandle;
import io.norveto.idp.bff.session.BrowserSessionBoundary;
import io.norveto.idp.bff.session.SessionCommitUnavailableException;
import io.norveto.idp.bff.session.SessionProtectionUnavailableException;
import io.norveto.idp.bff.session.SessionRefreshInProgressException;
import io.norveto.idp.client.FormCodec;
import io.norveto.idp.client.OidcApplicationRoutes;
import io.norveto.idp.client.OidcClient;
import io.norveto.idp.client.OidcDependencyUnavailableException;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.authentication.NoUserRequired;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Web handlers of one application's browser authentication routes (login, session and logout), and the callback
 * and back-channel logout that applications may route themselves.
 *
 * <p>Origin and parameter errors and rejected logins answer 400, a refused logout 403, and an unavailable
 * dependency 503. Every response carries {@code Cache-Control: no-store}.</p>
 */
@NoUserRequired
final class OidcEndpoint {
    /** Request header that carries the session's CSRF value on logout. */
    static final String CSRF_HEADER = "X-CSRF-Token";

    /**
     * The handler templates accept any {application} segment, so the equality checks against these
     * paths are what tie a request to this application.
     */
    private final OidcApplicationRoutes routes;
    private final OidcRuntime runtime;

    OidcEndpoint(OidcApplicationRoutes routes, OidcRuntime runtime) {
        this.routes = routes;
        this.runtime = runtime;
    }

    /**
     * Begins a login: 302 to the provider, with the pending login in a cookie named after the request's state.
     * With the default callback, a request carrying state and a code or error is the callback.
     */
    @HandleGet("/auth/{application}/login")
    WebResponse login(WebRequest request) {
        if (!routes.loginPath().equals(path(request))) {
            return text(404, "Not Found");
        }
        var query = query(request);
        // With the default callback the provider returns to the login path itself. A GET that
        // carries state plus a code or an error is therefore the return and goes to callback. A
        // plain request such as ?returnTo=%2Forders has no state and begins a new login.
        if (routes.usesDefaultCallback() && query.containsKey("state")
            && (query.containsKey("code") || query.containsKey("error"))) {
            return callback(request);
        }
        return handle(request, context -> {
            // The raw returnTo (null when absent) and the remaining query go to the coordinator.
            // The tests show that an unknown parameter such as tenant=other ends in 400 through
            // handle.
            var redirect = runtime.coordinator(context.callback()).begin(query.get("returnTo"), context.callback(),
                    runtime.loginParameters(query));
            // The state is read back out of the provider URL and names the pending-login cookie. A
            // missing or unparsable state rejects the login with 400.
            var state = BrowserHandle.parse(FormCodec.decode(URI.create(redirect.authorizationUrl()).getRawQuery())
                    .get("state")).orElseThrow(BffLoginRejectedException::new);
            // The cookie lives as long as the pending login has left on Norveto's clock. For
            // example, an expiresAt ten minutes ahead gives a ten-minute lifetime.
            return redirect(redirect.authorizationUrl(), context.boundary().forLoginState(state)
                    .setCookie(redirect.cookie(), Duration.between(Norveto.currentTime(), redirect.expiresAt())));
        });
    }

    /** Completes a login: opens the session and redirects to the frontend origin plus the return path. */
    WebResponse callback(WebRequest request) {
        return handle(request, context -> {
            var query = query(request);
            // A missing or unparsable state leaves pending empty, so the coordinator gets null for
            // both the cookie and the state. The tests show that a replayed or altered state
            // answers 400.
            var state = BrowserHandle.parse(query.get("state"));
            var pending = state.map(context.boundary()::forLoginState);
            var opened = runtime.coordinator(context.callback()).callback(
                    pending.flatMap(boundary -> boundary.readCookie(request.getHeaders("Cookie"))).orElse(null),
                    state.orElse(null), query.get("code"), query.get("error"), query.get("iss"));
            // Location is the frontend origin plus the return path the login began with, so
            // returnTo=%2Forders%3Fpage%3D2 ends at origin/orders?page=2. Two Set-Cookie headers
            // follow: the new session cookie and the clearing of the pending-login cookie.
            // orElseThrow is reached only after the coordinator has accepted a state.
            return redirect(runtime.frontendOrigin(context.publicOrigin()) + opened.returnPath(),
                    context.boundary().setCookie(opened.cookie(),
                            Duration.between(Norveto.currentTime(), opened.expiresAt())),
                    pending.orElseThrow().clearCookie());
        });
    }

    /** The session's issuer, subject, CSRF value and identity claims, or 401 without a session. */
    @HandleGet("/auth/{application}/session")
    WebResponse session(WebRequest request) {
        if (!routes.sessionPath().equals(path(request))) {
            return text(404, "Not Found");
        }
        // The CSRF value is revealed here so the browser can echo it in the X-CSRF-Token header on
        // logout. Without a readable session cookie the lookup gets null, and the answer is 401
        // with login_required.
        return handle(request, context -> runtime.sessionIdentity(context.callback(), cookie(context, request))
                .map(identity -> json(200, Map.of("issuer", identity.issuer(), "subject", identity.subject(),
                        "csrf", identity.csrf().reveal(), "claims", identity.claims())))
                .orElseGet(() -> json(401, Map.of("error", "login_required"))));
    }

    /** Revokes the session, clears its cookie and hands back the provider's logout URL as {@code logoutUrl}. */
    @HandlePost("/auth/{application}/logout")
    WebResponse logout(WebRequest request) {
        if (!routes.logoutPath().equals(path(request))) {
            return text(404, "Not Found");
        }
        return handle(request, context -> {
            // The local logout is handed the cookie, method, Origin, CSRF headers and
            // Sec-Fetch-Site. A refusal surfaces as 403 through handle, which the tests show for a
            // wrong CSRF value and a missing Origin, and the cookie is cleared only after it
            // returns.
            runtime.coordinator(context.callback()).logoutLifecycle().local(cookie(context, request),
                    context.boundary(), request.getMethod(), request.getHeaders("Origin"),
                    request.getHeaders(CSRF_HEADER), request.getHeader("Sec-Fetch-Site"));
            // Built by hand instead of with json because this response must also carry the
            // Set-Cookie that clears the session cookie.
            return WebResponse.builder().status(200).contentType("application/json")
                    .header("Cache-Control", "no-store")
                    .header("Set-Cookie", context.boundary().clearCookie())
                    .payload(JsonUtils.valueToTree(Map.of("logoutUrl",
                            runtime.providerLogoutUri(context.callback(), context.publicOrigin()))))
                    .build();
        });
    }

    /** Revokes the sessions that the form field {@code logout_token} names: 200, or 400 when it is rejected. */
    WebResponse backchannelLogout(WebRequest request) {
        return handle(request, context -> {
            var payload = request.getPayload();
            // Raw bytes are decoded as UTF-8, any other payload object is passed as its toString,
            // and null is passed on as null.
            var form = FormCodec.decode(payload instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8)
                    : payload == null ? null : payload.toString());
            // The rejection is caught here and not in handle, so an invalid logout token answers
            // 400 instead of the 403 that handle gives logout rejections.
            try {
                runtime.coordinator(context.callback()).logoutLifecycle().backchannel(form.get("logout_token"));
                return text(200, "");
            } catch (BffLogoutRejectedException rejected) {
                return text(400, "Bad Request");
            }
        });
    }

    /**
     * Outside handle, so failures while building the context propagate to the caller. With no
     * session cookie the lookup receives null.
     */
    Optional<OidcUserProvider.Identity> identity(WebRequest request) {
        var context = context(request);
        return runtime.sessionIdentity(context.callback(), cookie(context, request))
                .map(identity -> new OidcUserProvider.Identity(identity.issuer(), identity.subject()));
    }

    /**
     * Like identity, this runs outside handle. The session cookie (or null) and the target go to
     * the session lifecycle, which decides whether access is granted.
     */
    Optional<BffSessionCoordinator.ResourceAccess> resourceAccess(WebRequest request,
                                                                  OidcClient.ResourceTokenRequest target) {
        var context = context(request);
        return runtime.coordinator(context.callback()).sessionLifecycle()
                .resourceAccess(cookie(context, request), target);
    }

    /**
     * Per-request values: the public origin that runtime resolves for the request, the callback
     * URI under that origin, and the cookie boundary bound to both.
     */
    private record Context(String publicOrigin, String callback, BrowserSessionBoundary boundary) {
    }

    private Context context(WebRequest request) {
        var publicOrigin = runtime.publicOrigin(request);
        // Drops the trailing /login, so /auth/shop/login becomes /auth/shop. Precondition:
        // loginPath ends in /login.
        var basePath = routes.loginPath().substring(0, routes.loginPath().length() - "/login".length());
        // The boundary gets the origin as a URI, the cookie context for the base path, a flag that
        // is true only for a plain-http origin, and the frontend origin as the one allowed origin.
        return new Context(publicOrigin, routes.callbackUri(publicOrigin), new BrowserSessionBoundary(
                URI.create(publicOrigin), runtime.sessionCookieContext(basePath), publicOrigin.startsWith("http:"),
                Set.of(URI.create(runtime.frontendOrigin(publicOrigin)))));
    }

    /**
     * The context is built inside the try, so an origin refused while resolving it
     * (IllegalArgumentException) also answers 400. Exceptions not listed here propagate.
     */
    private WebResponse handle(WebRequest request, Function<Context, WebResponse> action) {
        try {
            return action.apply(context(request));
        } catch (IllegalArgumentException | BffLoginRejectedException rejected) {
            return text(400, "Bad Request");
        } catch (BffLogoutRejectedException rejected) {
            return text(403, "Forbidden");
        } catch (OidcDependencyUnavailableException | SessionCommitUnavailableException
                 | SessionProtectionUnavailableException | SessionRefreshInProgressException unavailable) {
            return text(503, "Service Unavailable");
        }
    }

    /**
     * Null when no readable session cookie is among the Cookie headers; callers pass that null on.
     */
    private static BrowserHandle cookie(Context context, WebRequest request) {
        return context.boundary().readCookie(request.getHeaders("Cookie")).orElse(null);
    }

    /**
     * getPath holds both the path and the query. A request without a query hands FormCodec a null
     * raw query.
     */
    private static Map<String, String> query(WebRequest request) {
        return FormCodec.decode(URI.create(request.getPath()).getRawQuery());
    }

    /**
     * The raw path without the query is compared as-is, so a percent-encoded spelling of a route
     * does not match it.
     */
    private static String path(WebRequest request) {
        return URI.create(request.getPath()).getRawPath();
    }

    /**
     * Each cookie gets its own Set-Cookie header, since such headers cannot be folded into one.
     */
    private static WebResponse redirect(String location, String... cookies) {
        var builder = WebResponse.builder().status(302).header("Location", location)
                .header("Cache-Control", "no-store");
        for (var cookie : cookies) {
            builder.header("Set-Cookie", cookie);
        }
        return builder.build();
    }

    private static WebResponse json(int status, Object payload) {
        return WebResponse.builder().status(status).contentType("application/json")
                .header("Cache-Control", "no-store").payload(JsonUtils.valueToTree(payload)).build();
    }

    private static WebResponse text(int status, String payload) {
        return WebResponse.builder().status(status).contentType("text/plain; charset=utf-8")
                .header("Cache-Control", "no-store").payload(payload).build();
    }
}
