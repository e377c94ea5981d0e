package io.norveto.sdk.modeling;

import io.norveto.common.api.modeling.ModelDeletionCascade;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the Norveto SDK's model repository.
 */
public interface ModelRepository {
    CompletableFuture<Void> deleteModel(Id<?> id, ModelDeletionCascade cascade);
}
