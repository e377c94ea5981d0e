/*
 * Runs a model mutation and waits for its commit, reducing failures to three outcomes:
 * SessionMutations.Unavailable, a commit conflict, or SessionCommitUnavailableException. commit()
 * rethrows all three; conditional() turns the first two into false. confirmed() peels
 * CompletionException wrappers off a failure before classifying it.
 */
package io.norveto.idp.bff.session;

import io.norveto.idp.bff.session.api.SessionMutations;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.ModelCommitConflictException;

import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

final class SessionCommitBoundary {
    private SessionCommitBoundary() {
    }

    static void commit(Object mutation) {
        confirmed(() -> {
            Norveto.assertAndApply(mutation);
            // join() blocks, and a failed commit arrives wrapped in CompletionException.
            Norveto.commit().join();
            return null;
        });
    }

    static boolean conditional(Object mutation) {
        return conditional(() -> {
            commit(mutation);
            return true;
        });
    }

    static boolean conditional(Supplier<Boolean> commit) {
        try {
            return confirmed(commit);
        } catch (SessionMutations.Unavailable | ModelCommitConflictException ignored) {
            return false;
        }
    }

    static <T> T confirmed(Supplier<T> commit) {
        try {
            return commit.get();
        } catch (RuntimeException failure) {
            Throwable cause = failure;
            // Unwraps nested CompletionExceptions down to the first other cause.
            while (cause instanceof CompletionException && cause.getCause() != null)
                cause = cause.getCause();
            if (cause instanceof SessionMutations.Unavailable unavailable)
                throw unavailable;
            if (cause instanceof ModelCommitConflictException conflict)
                throw conflict;
            // Any other failure is replaced without keeping its cause.
            throw new SessionCommitUnavailableException();
        }
    }
}
