package io.norveto.sdk.web;

import java.time.Duration;

/**
 * Stand-in for the Norveto SDK's settings of one outgoing web request. Requests always go through
 * java.net.http, so useNativeHttpClient is recorded only.
 */
public record WebRequestSettings(boolean useNativeHttpClient, RedirectPolicy redirectPolicy, int maxRetries,
                                 Duration timeout) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean useNativeHttpClient;
        private RedirectPolicy redirectPolicy = RedirectPolicy.NEVER;
        private int maxRetries;
        private Duration timeout = Duration.ofSeconds(30);

        public Builder useNativeHttpClient(boolean value) {
            this.useNativeHttpClient = value;
            return this;
        }

        public Builder redirectPolicy(RedirectPolicy value) {
            this.redirectPolicy = value;
            return this;
        }

        public Builder maxRetries(int value) {
            this.maxRetries = value;
            return this;
        }

        public Builder timeout(Duration value) {
            this.timeout = value;
            return this;
        }

        public WebRequestSettings build() {
            return new WebRequestSettings(useNativeHttpClient, redirectPolicy, maxRetries, timeout);
        }
    }
}
