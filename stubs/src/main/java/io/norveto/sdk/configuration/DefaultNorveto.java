package io.norveto.sdk.configuration;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.client.Client;

/**
 * Stand-in for the Norveto SDK's default runtime instance and its builder.
 */
public final class DefaultNorveto extends Norveto {
    private DefaultNorveto(Client client, boolean makeApplicationInstance) {
        super(client, makeApplicationInstance);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean makeApplicationInstance;

        /** The built instance is what Norveto.get() returns outside handlers and apply calls. */
        public Builder makeApplicationInstance(boolean value) {
            this.makeApplicationInstance = value;
            return this;
        }

        public Norveto build(Client client) {
            return new DefaultNorveto(client, makeApplicationInstance);
        }
    }
}
