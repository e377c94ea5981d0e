package io.norveto.sdk;

import io.norveto.sdk.web.RedirectPolicy;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebRequestSettings;
import io.norveto.sdk.web.WebResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Stand-in for the Norveto runtime's outgoing web requests: real HTTP through java.net.http.
 */
final class HttpSender {
    /** Headers that java.net.http sets itself and refuses from callers. */
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");
    private static final HttpClient NEVER = client(HttpClient.Redirect.NEVER);
    private static final HttpClient NORMAL = client(HttpClient.Redirect.NORMAL);

    private HttpSender() {
    }

    private static HttpClient client(HttpClient.Redirect redirect) {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(redirect).build();
    }

    static WebResponse send(WebRequest request, WebRequestSettings settings) {
        Object payload = request.getPayload();
        byte[] body = payload == null ? new byte[0]
                : payload instanceof byte[] bytes ? bytes : payload.toString().getBytes(StandardCharsets.UTF_8);
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.getPath()))
                .timeout(settings.timeout())
                .method(request.getMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        request.getHeaders().forEach((name, values) -> {
            if (!RESTRICTED.contains(name.toLowerCase())) {
                values.forEach(value -> builder.header(name, value));
            }
        });
        HttpClient client = settings.redirectPolicy() == RedirectPolicy.NEVER ? NEVER : NORMAL;
        for (int attempt = 0; ; attempt++) {
            try {
                HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
                WebResponse.Builder result = WebResponse.builder().status(response.statusCode())
                        .payload(response.body());
                response.headers().map().forEach((name, values) -> values.forEach(value -> result.header(name, value)));
                return result.build();
            } catch (IOException e) {
                if (attempt >= settings.maxRetries()) {
                    throw new UncheckedIOException(e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while sending a web request", e);
            }
        }
    }
}
