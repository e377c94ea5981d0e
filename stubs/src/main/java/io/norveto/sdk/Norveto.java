package io.norveto.sdk;

import io.norveto.common.Registration;
import io.norveto.common.application.PropertySource;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.modeling.Id;
import io.norveto.sdk.modeling.ModelRepository;
import io.norveto.sdk.modeling.Search;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebRequestSettings;
import io.norveto.sdk.web.WebResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the Norveto SDK entry point and its runtime, run in this process: models live in an
 * in-memory store per instance, registered handlers are served by one local HTTP listener per
 * process (see {@link HttpProxy}), and outgoing web requests are real HTTP through java.net.http.
 */
public abstract class Norveto implements AutoCloseable {
    private static final ThreadLocal<Norveto> current = new ThreadLocal<>();
    private static volatile Norveto applicationInstance;

    private final Client client;
    private final ModelStore models = new ModelStore();
    private final List<Runnable> shutdownTasks = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    protected Norveto(Client client, boolean makeApplicationInstance) {
        this.client = client;
        if (makeApplicationInstance) {
            applicationInstance = this;
        }
    }

    /** The instance of the current handler or apply call, else the application instance. */
    public static Norveto get() {
        Norveto norveto = current.get();
        norveto = norveto != null ? norveto : applicationInstance;
        if (norveto == null) {
            throw new IllegalStateException("No Norveto instance is active");
        }
        return norveto;
    }

    public static Instant currentTime() {
        return Instant.now();
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** Deterministic id of at most 48 characters from [a-z0-9-]. */
    public static String idForName(String name) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 20);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static WebResponse sendWebRequestAndWait(WebRequest request) {
        return sendWebRequestAndWait(request, WebRequestSettings.builder().build());
    }

    public static WebResponse sendWebRequestAndWait(WebRequest request, WebRequestSettings settings) {
        return HttpSender.send(request, settings);
    }

    public static <T> Graph<T> loadGraph(Id<T> id) {
        return get().models.load(id);
    }

    public static <T> Graph<T> loadCurrentGraph(Id<T> id) {
        return get().models.load(id);
    }

    public static <T> Graph<T> loadModel(Id<T> id) {
        return get().models.load(id);
    }

    /** Runs the command's @AssertLegal methods, then applies its @Apply methods as one atomic change. */
    public static void assertAndApply(Object command) {
        get().models.apply(command);
    }

    /** Changes are applied by assertAndApply, so there is nothing left to wait for. */
    public static CompletableFuture<Void> commit() {
        return CompletableFuture.completedFuture(null);
    }

    public static Search search(Class<?> type) {
        return get().models.search(type);
    }

    public Client client() {
        return client;
    }

    public PropertySource propertySource() {
        return ApplicationProperties::getProperty;
    }

    public ModelRepository modelRepository() {
        return models;
    }

    /** Runs the function with this instance current on the calling thread. */
    public <T> T apply(Function<Norveto, T> function) {
        Norveto previous = current.get();
        current.set(this);
        try {
            return function.apply(this);
        } finally {
            current.set(previous);
        }
    }

    /** Serves the handlers' @HandleGet and @HandlePost methods until the registration is cancelled. */
    public Registration registerHandlers(Object... targets) {
        Registration registration = HttpProxy.register(this, targets);
        handlers.add(registration);
        return () -> {
            handlers.remove(registration);
            registration.cancel();
        };
    }

    public Registration beforeShutdown(Runnable task) {
        shutdownTasks.add(task);
        return () -> shutdownTasks.remove(task);
    }

    @Override
    public void close() {
        close(false);
    }

    /** Runs the shutdown tasks and removes this instance's handlers; silently ignores task failures. */
    public void close(boolean silently) {
        try {
            for (Runnable task : shutdownTasks) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    if (!silently) {
                        throw e;
                    }
                }
            }
        } finally {
            shutdownTasks.clear();
            handlers.forEach(Registration::cancel);
            handlers.clear();
            if (applicationInstance == this) {
                applicationInstance = null;
            }
        }
    }
}
