package io.norveto.sdk.configuration.client;

/**
 * Stand-in for the Norveto SDK's WebSocket client of the runtime. The stand-in runtime runs in this
 * process, so the client only carries its configuration and opens no connection.
 */
public final class WebSocketClient implements Client {
    private final ClientConfig config;

    private WebSocketClient(ClientConfig config) {
        this.config = config;
    }

    public static WebSocketClient newInstance(ClientConfig config) {
        return new WebSocketClient(config);
    }

    @Override
    public String applicationId() {
        return config.name();
    }

    public record ClientConfig(String runtimeBaseUrl, String name, String namespace) {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String runtimeBaseUrl;
            private String name;
            private String namespace;

            public Builder runtimeBaseUrl(String value) {
                this.runtimeBaseUrl = value;
                return this;
            }

            public Builder name(String value) {
                this.name = value;
                return this;
            }

            public Builder namespace(String value) {
                this.namespace = value;
                return this;
            }

            public ClientConfig build() {
                return new ClientConfig(runtimeBaseUrl, name, namespace);
            }
        }
    }
}
