/*
 * Static helpers that join map entries into an encoded form string and split such a string back
 * into an ordered map of decoded names and values.
 */
package io.norveto.idp.client;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * UTF-8 application/x-www-form-urlencoded encoding, as used in query strings, form bodies and cookie values.
 */
public final class FormCodec {
    private FormCodec() {
    }

    /** Encodes the entries in the map's order, e.g. "a=1&b=2"; null values are left out. */
    public static String encode(Map<String, ?> values) {
        StringJoiner joiner = new StringJoiner("&");
        values.forEach((name, value) -> {
            if (value != null) {
                // String.valueOf lets numbers and other objects be encoded; URLEncoder writes a
                // space as "+", so {"a b": 1} gives "a+b=1".
                joiner.add(encode(name) + "=" + encode(String.valueOf(value)));
            }
        });
        return joiner.toString();
    }

    public static String encode(String value) {
        // For example, "x&y" gives "x%26y", so the value cannot split a pair.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Decodes a form or query string; null or "" gives an empty map, and the first of repeated names wins. */
    public static Map<String, String> decode(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        // Empty segments, as in "a=1&&b=2" or a trailing "&", are skipped by the isEmpty check.
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                // The limit of 2 keeps later "=" signs in the value: "t=a=b" gives t mapped to
                // "a=b", and a bare "flag" gives flag mapped to "".
                String[] parts = pair.split("=", 2);
                // putIfAbsent makes the first value win: "a=1&a=2" gives a mapped to "1".
                values.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
