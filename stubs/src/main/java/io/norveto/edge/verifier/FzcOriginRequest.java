package io.norveto.edge.verifier;

import java.net.URI;
import java.util.List;

/**
 * Stand-in for the Norveto Edge verifier's view of one request: the signed method, path and query,
 * and the FZC (context) and FZC-Sig (signature) headers, each present exactly once.
 */
public record FzcOriginRequest(String method, String path, String query, String fzc, String fzcSig) {
    public static FzcOriginRequest fromTargetAndHeaders(String method, String target, FzcHeaderLookup headers) {
        try {
            URI uri = URI.create(target);
            return new FzcOriginRequest(method, uri.getRawPath(), uri.getRawQuery() == null ? "" : uri.getRawQuery(),
                    single(headers, "FZC"), single(headers, "FZC-Sig"));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new FzcVerificationException("Invalid request target");
        }
    }

    private static String single(FzcHeaderLookup headers, String name) {
        List<String> values = headers.values(name);
        if (values == null || values.size() != 1 || values.getFirst().isBlank()) {
            throw new FzcVerificationException("Exactly one " + name + " header is required");
        }
        return values.getFirst();
    }
}
