package io.norveto.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.norveto.common.Registration;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.Path;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Norveto runtime's HTTP proxy: one local HTTP listener per process, on the port
 * that the property norveto.proxy.port names (8080 by default). Each request becomes a WebRequest
 * whose path is the request target, and goes to the first registered handler method whose route
 * matches, run with its Norveto instance and a DeserializingMessage current. The listener starts
 * with the first route and stops when the last one is cancelled.
 */
final class HttpProxy {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^:}]+)(?::([^}]*))?}");
    private static final List<Route> routes = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private HttpProxy() {
    }

    static synchronized Registration register(Norveto owner, Object... handlers) {
        List<Route> added = new ArrayList<>();
        for (Object handler : handlers) {
            Path path = handler.getClass().getAnnotation(Path.class);
            String prefix = path == null ? "" : resolve(path.value()).replaceAll("/+$", "");
            for (Method method : handler.getClass().getDeclaredMethods()) {
                HandleGet get = method.getAnnotation(HandleGet.class);
                HandlePost post = method.getAnnotation(HandlePost.class);
                for (String pattern : get == null ? new String[0] : get.value()) {
                    added.add(new Route(owner, handler, method, "GET", pattern.startsWith("/") ? prefix + pattern : pattern));
                }
                for (String pattern : post == null ? new String[0] : post.value()) {
                    added.add(new Route(owner, handler, method, "POST", pattern.startsWith("/") ? prefix + pattern : pattern));
                }
            }
        }
        if (!added.isEmpty() && server == null) {
            start();
        }
        routes.addAll(added);
        return () -> cancel(added);
    }

    private static synchronized void cancel(List<Route> removed) {
        routes.removeAll(removed);
        if (routes.isEmpty() && server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void start() {
        int port = Integer.parseInt(ApplicationProperties.getProperty("norveto.proxy.port", "8080"));
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not listen on port " + port, e);
        }
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "norveto-proxy");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", HttpProxy::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            WebRequest request = WebRequest.builder()
                    .url(query == null ? path : path + "?" + query)
                    .method(exchange.getRequestMethod())
                    .headers(exchange.getRequestHeaders())
                    .payload(body.length == 0 ? null : body)
                    .build();
            String url = "http://" + request.getHeader("Host") + path;
            WebResponse response = routes.stream()
                    .filter(route -> route.matches(request.getMethod(), path, url))
                    .findFirst()
                    .map(route -> route.invoke(request))
                    .orElseGet(() -> WebResponse.builder().status(404).payload("Not Found").build());
            response.getHeaders().forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
            byte[] bytes = response.getPayloadAs(byte[].class);
            bytes = bytes == null ? new byte[0] : bytes;
            exchange.sendResponseHeaders(response.getStatus(), bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        }
    }

    private static String resolve(String value) {
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String fallback = matcher.group(2) == null ? "" : matcher.group(2);
            matcher.appendReplacement(result,
                    Matcher.quoteReplacement(ApplicationProperties.getProperty(matcher.group(1), fallback)));
        }
        return matcher.appendTail(result).toString();
    }

    private static final class Route {
        private final Norveto owner;
        private final Object handler;
        private final Method method;
        private final String httpMethod;
        private final Pattern pattern;
        private final boolean absolute;

        private Route(Norveto owner, Object handler, Method method, String httpMethod, String pattern) {
            this.owner = owner;
            this.handler = handler;
            this.method = method;
            this.httpMethod = httpMethod;
            this.absolute = !pattern.startsWith("/");
            this.pattern = Pattern.compile(Pattern.quote(pattern).replaceAll("\\{[^/}]+}", "\\\\E[^/]+\\\\Q"));
        }

        boolean matches(String requestMethod, String path, String url) {
            return httpMethod.equals(requestMethod) && pattern.matcher(absolute ? url : path).matches();
        }

        WebResponse invoke(WebRequest request) {
            return owner.apply(norveto -> new DeserializingMessage().handle(() -> {
                try {
                    method.setAccessible(true);
                    return (WebResponse) (method.getParameterCount() == 0 ? method.invoke(handler)
                            : method.invoke(handler, request));
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                    return WebResponse.builder().status(500).payload("Internal Server Error").build();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }
}
