package io.norveto.sdk.web;

import io.norveto.common.serialization.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Norveto SDK's web response. A payload that is neither text nor bytes is written
 * as JSON.
 */
public final class WebResponse {
    private final int status;
    private final Map<String, List<String>> headers;
    private final Object payload;

    private WebResponse(int status, Map<String, List<String>> headers, Object payload) {
        this.status = status;
        this.headers = Collections.unmodifiableMap(headers);
        this.payload = payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getStatus() {
        return status;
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

    /** Converts the payload to String or byte[]. */
    @SuppressWarnings("unchecked")
    public <T> T getPayloadAs(Class<T> type) {
        if (payload == null || type.isInstance(payload)) {
            return (T) payload;
        }
        byte[] bytes = payload instanceof byte[] raw ? raw
                : payload instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : JsonUtils.asBytes(payload);
        if (type == String.class) {
            return (T) new String(bytes, StandardCharsets.UTF_8);
        }
        if (type == byte[].class) {
            return (T) bytes;
        }
        throw new IllegalArgumentException("Unsupported payload type " + type.getName());
    }

    public static final class Builder {
        private int status = 200;
        private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private Object payload;

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        public Builder contentType(String contentType) {
            headers.put("Content-Type", new ArrayList<>(List.of(contentType)));
            return this;
        }

        public Builder header(String name, String value) {
            headers.computeIfAbsent(name, ignored -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder payload(Object payload) {
            this.payload = payload;
            return this;
        }

        public WebResponse build() {
            Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.forEach((name, values) -> copy.put(name, List.copyOf(values)));
            return new WebResponse(status, copy, payload);
        }
    }
}
