package io.norveto.idp.client;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

/** Transport used to send OIDC web requests. */
@FunctionalInterface
public interface OidcTransport {
    /** Sends the request and returns the response. */
    WebResponse send(WebRequest request);

    /** Default transport backed by {@link Norveto#sendWebRequestAndWait(WebRequest)}. */
    static OidcTransport runtime() {
        // Blocks the caller until the response arrives.
        return Norveto::sendWebRequestAndWait;
    }
}
