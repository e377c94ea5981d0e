package io.norveto.sdk.web;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Stand-in for the Norveto SDK's web request. The path is the URL or request target exactly as
 * given, query included; header names are case-insensitive.
 */
public final class WebRequest {
    private final String url;
    private final String method;
    private final Map<String, List<String>> headers;
    private final Object payload;
    private final Map<String, Object> metadata;

    private WebRequest(String url, String method, Map<String, List<String>> headers, Object payload,
                       Map<String, Object> metadata) {
        this.url = url;
        this.method = method;
        this.headers = Collections.unmodifiableMap(headers);
        this.payload = payload;
        this.metadata = Collections.unmodifiableMap(metadata);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder get(String url) {
        return builder().url(url).method("GET");
    }

    public static Builder post(String url) {
        return builder().url(url).method("POST");
    }

    /** Reads the socket session id that the runtime stores under "sessionId". */
    public static String getSocketSessionId(Map<String, Object> metadata) {
        Object value = metadata == null ? null : metadata.get("sessionId");
        return value == null ? null : value.toString();
    }

    public String getPath() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader(String name) {
        List<String> values = getHeaders(name);
        return values.isEmpty() ? null : values.getFirst();
    }

    public List<String> getHeaders(String name) {
        return headers.getOrDefault(name, List.of());
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public Optional<HttpCookie> getCookie(String name) {
        for (String header : getHeaders("Cookie")) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return Optional.of(new HttpCookie(name, pair[1]));
                }
            }
        }
        return Optional.empty();
    }

    public Object getPayload() {
        return payload;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /** Returns a copy of this request carrying one more metadata entry. */
    public WebRequest addMetadata(String key, Object value) {
        Map<String, Object> copy = new HashMap<>(metadata);
        copy.put(key, value);
        return new WebRequest(url, method, headers, payload, copy);
    }

    public static final class Builder {
        private String url;
        private String method = "GET";
        private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private Object payload;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder header(String name, String value) {
            headers.computeIfAbsent(name, ignored -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder headers(Map<String, List<String>> values) {
            values.forEach((name, list) -> list.forEach(value -> header(name, value)));
            return this;
        }

        public Builder contentType(String contentType) {
            headers.put("Content-Type", new ArrayList<>(List.of(contentType)));
            return this;
        }

        public Builder payload(Object payload) {
            this.payload = payload;
            return this;
        }

        public WebRequest build() {
            Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.forEach((name, values) -> copy.put(name, List.copyOf(values)));
            return new WebRequest(url, method, copy, payload, Map.of());
        }
    }
}
