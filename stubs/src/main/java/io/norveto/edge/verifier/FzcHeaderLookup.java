package io.norveto.edge.verifier;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Norveto Edge verifier's header access.
 */
@FunctionalInterface
public interface FzcHeaderLookup {
    List<String> values(String name);

    static FzcHeaderLookup fromMap(Map<String, List<String>> headers) {
        return name -> headers.getOrDefault(name, List.of());
    }
}
