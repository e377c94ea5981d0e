package io.norveto.edge.verifier;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Norveto Edge verifier's policy: the authorities a context may name.
 */
public record FzcVerifierConfig(List<String> authorities) {
    public static FzcVerifierConfig forAuthorities(List<String> authorities) {
        return new FzcVerifierConfig(authorities.stream().map(value -> value.toLowerCase(Locale.ROOT)).toList());
    }
}
