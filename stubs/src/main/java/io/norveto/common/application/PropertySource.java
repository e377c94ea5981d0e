package io.norveto.common.application;

/**
 * Stand-in for the Norveto SDK's property source: a lookup of a named setting, null when unset.
 */
@FunctionalInterface
public interface PropertySource {
    String get(String name);

    /** Asks this source first and the next one for names this source does not set. */
    default PropertySource andThen(PropertySource next) {
        return name -> {
            String value = get(name);
            return value != null ? value : next.get(name);
        };
    }
}
