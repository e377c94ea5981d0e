package io.norveto.sdk.modeling;

import java.util.Objects;

/**
 * Stand-in for the Norveto SDK's typed model identifier. The type argument names the model class;
 * toString is the identifier itself.
 */
public class Id<T> {
    private final String value;

    protected Id(String value) {
        this.value = Objects.requireNonNull(value, "id");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Id<?> id && id.getClass() == getClass() && id.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
