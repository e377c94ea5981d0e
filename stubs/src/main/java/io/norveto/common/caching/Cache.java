package io.norveto.common.caching;

/**
 * Stand-in for the Norveto SDK's cache interface.
 */
public interface Cache extends AutoCloseable {
    Object put(Object key, Object value);

    Object get(Object key);

    Object remove(Object key);

    void clear();

    @Override
    void close();
}
