package io.norveto.sdk.common.serialization;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Stand-in for the Norveto SDK's message being handled on the current thread, with a context that
 * lives as long as the message. The stand-in runtime makes one current for each proxied request.
 */
public final class DeserializingMessage {
    private static final ThreadLocal<DeserializingMessage> current = new ThreadLocal<>();
    private final Map<Class<?>, Object> context = new HashMap<>();

    public static DeserializingMessage getCurrent() {
        return current.get();
    }

    /** Runs the task with this message current on the calling thread. */
    public <T> T handle(Supplier<T> task) {
        DeserializingMessage previous = current.get();
        current.set(this);
        try {
            return task.get();
        } finally {
            current.set(previous);
        }
    }

    public <T> Optional<T> getContext(Class<T> type) {
        return Optional.ofNullable(type.cast(context.get(type)));
    }

    public <T> void putContext(Class<T> type, T value) {
        context.put(type, value);
    }
}
