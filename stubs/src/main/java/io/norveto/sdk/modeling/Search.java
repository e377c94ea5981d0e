package io.norveto.sdk.modeling;

import java.time.Instant;
import java.util.List;

/**
 * Stand-in for the Norveto SDK's model search: equality on named record components and an upper
 * bound on the timestamp that the model's @SearchSettings names.
 */
public interface Search {
    Search match(Object value, String path);

    Search before(Instant end);

    <T> List<T> fetch(int maxSize);
}
