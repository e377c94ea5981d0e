package io.norveto.common.caching;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Norveto SDK's adaptive cache: a synchronized least-recently-used map holding at
 * most the given number of entries.
 */
public class AdaptiveObjectCache implements Cache {
    private final Map<Object, Object> entries;

    public AdaptiveObjectCache(int maxSize, MemoryPressureController memoryPressure) {
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        return entries.put(key, value);
    }

    @Override
    public synchronized Object get(Object key) {
        return entries.get(key);
    }

    @Override
    public synchronized Object remove(Object key) {
        return entries.remove(key);
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }

    @Override
    public void close() {
        clear();
    }
}
