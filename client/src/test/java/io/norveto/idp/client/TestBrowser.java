/*
 * Gives tests a minimal browser over java.net.http. Every request carries the cookies gathered so
 * far, and the Set-Cookie headers of every response update that store. Redirects are returned to
 * the caller rather than followed, so a test can inspect each Location. Extra headers are passed
 * as name, value pairs. The class also hands out a free port and reads the query of a redirect.
 */
package io.norveto.idp.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** A browser for tests: sends HTTP without following redirects and keeps the cookies it is given. */
public final class TestBrowser {
    /**
     * The default redirect policy of HttpClient is NEVER, which is why 302 responses reach the
     * caller.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * The map keeps insertion order, so the Cookie header lists cookies in the order they were
     * first set. There is one entry per name, and a later Set-Cookie replaces the value.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    /**
     * Binds port 0 so the system chooses a port, then closes the socket at once, leaving the
     * returned port free for a server to bind next.
     */
    public static int freePort() {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public HttpResponse<String> get(String url, String... headers) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), headers);
    }

    /** Posts a form body. */
    public HttpResponse<String> post(String url, String form, String... headers) {
        return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded"), headers);
    }

    public String cookie(String name) {
        return cookies.get(name);
    }

    /**
     * Returns the live store, not a copy, so a test can check or change what the next request
     * sends.
     */
    public Map<String, String> cookies() {
        return cookies;
    }

    /** The Location header's query parameters. */
    public static Map<String, String> redirectQuery(HttpResponse<String> response) {
        return FormCodec.decode(URI.create(response.headers().firstValue("Location").orElseThrow()).getRawQuery());
    }

    private HttpResponse<String> send(HttpRequest.Builder builder, String... headers) {
        if (!cookies.isEmpty()) {
            builder.header("Cookie", cookies.entrySet().stream().map(cookie -> cookie.getKey() + "=" + cookie.getValue())
                    .collect(Collectors.joining("; ")));
        }
        // Headers come as name, value pairs. For example, ("Origin", app, "X-CSRF-Token", t) adds
        // two headers.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        try {
            var response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            for (var header : response.headers().allValues("Set-Cookie")) {
                // Keeps only the name=value part before the first attribute. It splits at the
                // first '=' so values that contain '=' stay whole: "sid=a=b; Path=/" stores sid
                // with value a=b.
                var pair = header.split(";")[0].split("=", 2);
                // A server deletes a cookie by sending Max-Age=0, so such a cookie is removed from
                // the store.
                if (header.contains("Max-Age=0")) {
                    cookies.remove(pair[0]);
                } else {
                    cookies.put(pair[0], pair[1]);
                }
            }
            return response;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the checked exception in an unchecked
            // one.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
