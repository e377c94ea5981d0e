/*
 * Holds a private copy of 1 to 65,536 secret bytes; copy() hands out fresh clones until close()
 * zeroes the array, after which copy() throws. Both methods are synchronized so a copy never reads
 * a half-cleared array, and toString and JSON serialization show only a placeholder.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Objects;

/**
 * Opaque secret bytes that are cleared when closed.
 */
public final class SecretValue implements AutoCloseable {
    private final byte[] value;
    private boolean closed;

    public SecretValue(byte[] value) {
        Objects.requireNonNull(value);
        if (value.length == 0 || value.length > 65_536)
            throw new IllegalArgumentException("Secret value has an invalid size");
        // Cloned so later changes to the caller's array do not reach this value.
        this.value = value.clone();
    }

    public synchronized byte[] copy() {
        if (closed) throw new IllegalStateException("Secret value has been closed");
        return value.clone();
    }

    @Override public synchronized void close() {
        Arrays.fill(value, (byte) 0);
        closed = true;
    }

    @Override @JsonValue public String toString() { return "[protected]"; }
}
