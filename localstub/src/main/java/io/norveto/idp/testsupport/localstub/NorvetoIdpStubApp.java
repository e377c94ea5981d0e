package io.norveto.idp.testsupport.localstub;

import io.norveto.common.Registration;
import io.norveto.common.application.PropertySource;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.WebSocketClient;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local application wrapper that connects {@link NorvetoIdpStub} to the Norveto runtime.
 *
 * <p>The testing stub does not start an HTTP server. Norveto exposes its handlers through the existing proxy.
 * This wrapper connects the application to the Norveto runtime, registers the stub, and keeps that connection
 * alive while the process runs.</p>
 */
public final class NorvetoIdpStubApp implements AutoCloseable {
    private static final String DEFAULT_RUNTIME_BASE_URL = "ws://127.0.0.1:8888";
    private static final String DEFAULT_APPLICATION_NAME = "norveto-idp-local-stub";

    private final Config config;
    private final NorvetoIdpStub stub;
    private final Norveto norveto;
    private final Registration registration;
    /**
     * Released exactly once, by close(), so every thread blocked in awaitStopped() wakes up
     * together.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * The shutdown hook and the interrupt path in main can both call close(), so it must run its
     * cleanup only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private NorvetoIdpStubApp(Config config, NorvetoIdpStub stub, Norveto norveto, Registration registration) {
        this.config = config;
        this.stub = stub;
        this.norveto = norveto;
        this.registration = registration;
    }

    /**
     * Starts the local stub and keeps it connected until the process is terminated.
     *
     * @param args ignored command-line arguments
     */
    public static void main(String[] args) {
        NorvetoIdpStubApp app = start();
        // The hook is registered before the process starts waiting, so terminating the JVM runs
        // close(), which also releases awaitStopped().
        Runtime.getRuntime().addShutdownHook(Thread.ofPlatform()
                .name("norveto-idp-stub-shutdown")
                .unstarted(app::close));
        app.printStartedMessage();
        try {
            app.awaitStopped();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            app.close();
        }
    }

    /**
     * Creates a new stub, registers it with Norveto, and returns a handle for closing the connection.
     *
     * @return a connected local stub application
     */
    public static NorvetoIdpStubApp start() {
        return start(Config.fromEnvironment());
    }

    /**
     * Creates a new stub with explicit runtime configuration and returns a handle for closing the connection.
     *
     * @param config runtime configuration
     * @return a connected local stub application
     */
    public static NorvetoIdpStubApp start(Config config) {
        Objects.requireNonNull(config, "config");
        // These start as null so the catch block can tell how far setup got and close only what
        // was created.
        NorvetoIdpStub stub = null;
        Norveto norveto = null;
        try {
            stub = new NorvetoIdpStub();
            norveto = DefaultNorveto.builder().makeApplicationInstance(true)
                    .build(WebSocketClient.newInstance(config.clientConfig()));
            Registration registration = norveto.registerHandlers(stub);
            return new NorvetoIdpStubApp(config, stub, norveto, registration);
        } catch (RuntimeException e) {
            if (norveto != null) {
                norveto.close(true);
            }
            if (stub != null) {
                stub.close();
            }
            throw e;
        }
    }

    /**
     * @return the runtime configuration used by this wrapper
     */
    public Config config() {
        return config;
    }

    /**
     * @return the registered local testing stub
     */
    public NorvetoIdpStub stub() {
        return stub;
    }

    /**
     * Blocks until {@link #close()} is called.
     *
     * @throws InterruptedException when the calling thread is interrupted while waiting
     */
    public void awaitStopped() throws InterruptedException {
        stopped.await();
    }

    @Override
    public void close() {
        // Only the first caller gets past this check, so later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            // Each nested finally makes the next step run even if the one before it throws. The
            // order is: cancel the handlers, then close Norveto, then close the stub.
            try {
                registration.cancel();
            } finally {
                try {
                    norveto.close();
                } finally {
                    stub.close();
                    stopped.countDown();
                }
            }
        }
    }

    private void printStartedMessage() {
        System.out.printf("Norveto local IDP stub started as %s on %s (namespace=%s). Issuer=%s. "
                          + "HTTP is served by the existing Norveto proxy.%n",
                config.applicationName(),
                config.runtimeBaseUrl(),
                config.namespace() == null ? "runtime-default" : config.namespace(),
                stub.issuer());
    }

    /**
     * Runtime configuration for connecting the local testing stub to Norveto.
     *
     * @param runtimeBaseUrl Norveto runtime URL used by the Java client
     * @param applicationName client application name registered with the runtime
     * @param namespace optional Norveto namespace
     */
    public record Config(String runtimeBaseUrl, String applicationName, String namespace) {
        /**
         * The URL and name are trimmed and must not be blank, or an IllegalArgumentException is
         * thrown. A blank namespace becomes null.
         */
        public Config {
            runtimeBaseUrl = requireText(runtimeBaseUrl, "runtimeBaseUrl");
            applicationName = requireText(applicationName, "applicationName");
            namespace = hasText(namespace) ? namespace.trim() : null;
        }

        /**
         * Builds the configuration from the same property names used by Norveto runtime clients.
         *
         * @return runtime configuration for the local testing stub
         */
        public static Config fromEnvironment() {
            return from(ApplicationProperties::getProperty);
        }

        /**
         * For each setting, names are tried in order and the first non-blank value wins. For
         * example, IDP_STUB_NAMESPACE takes precedence over NORVETO_PROJECT_ID. Only the
         * namespace has no default.
         */
        static Config from(PropertySource properties) {
            return new Config(
                    setting(properties, DEFAULT_RUNTIME_BASE_URL,
                            "idp.stub.runtime-base-url", "IDP_STUB_RUNTIME_BASE_URL",
                            "norveto.base-url", "NORVETO_BASE_URL",
                            "flux.base-url", "FLUX_BASE_URL"),
                    setting(properties, DEFAULT_APPLICATION_NAME,
                            "idp.stub.application-name", "IDP_STUB_APPLICATION_NAME",
                            "norveto.application-name", "NORVETO_APPLICATION_NAME",
                            "flux.application-name", "FLUX_APPLICATION_NAME"),
                    setting(properties, null,
                            "idp.stub.namespace", "IDP_STUB_NAMESPACE",
                            "norveto.namespace", "NORVETO_NAMESPACE", "norveto.project-id", "NORVETO_PROJECT_ID",
                            "flux.project-id", "FLUX_PROJECT_ID"));
        }

        WebSocketClient.ClientConfig clientConfig() {
            return WebSocketClient.ClientConfig.builder()
                    .runtimeBaseUrl(runtimeBaseUrl)
                    .name(applicationName)
                    .namespace(namespace)
                    .build();
        }

        /**
         * Blank values are skipped like missing ones, so a property set to spaces falls through to
         * the next name or to the default.
         */
        private static String setting(PropertySource properties, String defaultValue, String... names) {
            for (String name : names) {
                String value = properties.get(name);
                if (hasText(value)) {
                    return value.trim();
                }
            }
            return defaultValue;
        }

        private static String requireText(String value, String field) {
            if (!hasText(value)) {
                throw new IllegalArgumentException(field + " is required");
            }
            return value.trim();
        }
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
