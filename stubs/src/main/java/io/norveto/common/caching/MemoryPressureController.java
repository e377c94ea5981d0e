package io.norveto.common.caching;

/**
 * Stand-in for the Norveto SDK's memory pressure controller. The stand-in caches are bounded by
 * entry count only, so the controller carries no behaviour.
 */
public interface MemoryPressureController {
    static MemoryPressureController none() {
        return new MemoryPressureController() {
        };
    }
}
