package io.norveto.idp.client;

import io.norveto.common.application.PropertySource;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/**
 * Single derivation of the canonical browser authentication routes for one application.
 *
 * <p>The routes live under {@code /auth/} followed by the URL-encoded Norveto application identifier.</p>
 */
public final class OidcApplicationRoutes {
    public static final String DISABLED_PROPERTY = "norveto.auth.oidc.disabled";

    public static final String REDIRECT_URI_PROPERTY =
            "norveto.auth.oidc.redirect-uri";

    private final String basePath;
    private final String redirectUri;
    private final URI callback;

    private OidcApplicationRoutes(String applicationId, String redirectUri) {
        String id = OidcTenantConfig.requireText(applicationId, "Norveto applicationId");
        // URLEncoder leaves dots unchanged. "." or ".." would therefore normalize the base path
        // out of /auth/.
        if (id.equals(".") || id.equals("..")) {
            throw new IllegalArgumentException("Norveto applicationId cannot be a path traversal segment");
        }
        // URLEncoder encodes a space as "+", which in a path means a literal plus. Example: "my
        // app" becomes /auth/my%20app, and a literal "+" is already %2B.
        basePath = "/auth/" + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
        // An absent or blank override makes the login path the relative callback.
        this.redirectUri = redirectUri == null || redirectUri.isBlank() ? loginPath() : redirectUri;
        callback = parse(this.redirectUri);
        if (callback.isAbsolute()) {
            requireHttpUrl(callback);
        } else if (!this.redirectUri.startsWith("/") || this.redirectUri.startsWith("//")
                   || callback.getRawAuthority() != null) {
            throw invalidUrl();
        }
    }

    /**
     * Whether OIDC authentication is enabled for the current application.
     *
     * <p>Authentication is enabled unless the disabled property is set to {@code true}.</p>
     */
    public static boolean isEnabled() {
        return isEnabled(ApplicationProperties::getProperty);
    }

    /** Evaluates the disabled property of an explicit property source. */
    public static boolean isEnabled(PropertySource properties) {
        String value = Objects.requireNonNull(properties, "properties").get(DISABLED_PROPERTY);
        // Only "true" in any case, after trimming, disables OIDC. Any other value leaves it
        // enabled.
        return value == null || !Boolean.parseBoolean(value.trim());
    }

    public static OidcApplicationRoutes fromCurrentApplication() {
        return from(Norveto.get().client().applicationId(), ApplicationProperties::getProperty);
    }

    /**
     * Creates routes for an explicit application identifier.
     *
     * <p>The redirect URI override is read from the given property source.</p>
     */
    public static OidcApplicationRoutes from(String applicationId, PropertySource properties) {
        return new OidcApplicationRoutes(applicationId,
                Objects.requireNonNull(properties, "properties").get(REDIRECT_URI_PROPERTY));
    }

    public String loginPath() {
        return basePath + "/login";
    }

    public String logoutPath() {
        return basePath + "/logout";
    }

    public String sessionPath() {
        return basePath + "/session";
    }

    public String callbackPath() {
        return callback.getRawPath().isEmpty() ? "/" : callback.getRawPath();
    }

    /** Indicates that the callback is the canonical login route, ignoring trailing slashes. */
    public boolean usesDefaultCallback() {
        // Example: "/auth/app/login//" counts as the default callback.
        return loginPath().equals(callbackPath().replaceAll("/+$", ""));
    }

    /**
     * Resolves one callback URI for OIDC sign-in.
     *
     * <p>Absolute redirect URIs are used directly. Root-relative redirect URIs are resolved against the scheme and
     * authority of the given trusted public request URL.</p>
     */
    public String callbackUri(String trustedPublicRequestUrl) {
        if (callback.isAbsolute()) {
            return redirectUri;
        }
        URI destination = parse(trustedPublicRequestUrl);
        requireHttpUrl(destination);
        // Only the scheme and authority of the request URL are used. Its path and query are
        // dropped.
        return destination.getScheme() + "://" + destination.getRawAuthority() + redirectUri;
    }

    private static URI parse(String value) {
        try {
            URI uri = URI.create(Objects.requireNonNull(value));
            // Fragments and backslashes are rejected outright.
            if (uri.getRawFragment() != null || value.contains("\\")) {
                throw invalidUrl();
            }
            return uri;
        } catch (IllegalArgumentException | NullPointerException ignored) {
            throw invalidUrl();
        }
    }

    private static void requireHttpUrl(URI uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // getPort returns -1 when no port is given. Plain HTTP is accepted only for loopback
        // hosts.
        if (host == null || uri.getRawUserInfo() != null || uri.getPort() > 65_535
            || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) && localHost(host))) {
            throw invalidUrl();
        }
    }

    private static boolean localHost(String host) {
        String normalized = host.toLowerCase(Locale.ROOT);
        // getHost keeps the brackets around IPv6 literals, hence "[::1]".
        return normalized.equals("localhost") || normalized.endsWith(".localhost")
               || normalized.equals("127.0.0.1") || normalized.equals("[::1]");
    }

    private static IllegalArgumentException invalidUrl() {
        return new IllegalArgumentException("OIDC callback requires a root-relative path "
                + "or absolute HTTPS URL (HTTP is localhost-only)");
    }
}
