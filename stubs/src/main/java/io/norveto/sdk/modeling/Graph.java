package io.norveto.sdk.modeling;

/**
 * Stand-in for the Norveto SDK's loaded model: the value as loaded, and an atomic replacement of it.
 */
public interface Graph<T> {
    /** The model as loaded, or null when none exists. */
    T get();

    /**
     * Stores the value (null deletes the model) only if the model is still the one loaded.
     *
     * @return false when the model changed since it was loaded
     */
    boolean compareAndSet(T value);
}
