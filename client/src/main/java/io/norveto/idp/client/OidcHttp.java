/*
 * Wraps an OidcTransport so OIDC GET and form-POST requests ask for JSON and come back as just a
 * status code and a string body. Any runtime failure from the transport or from reading the
 * payload becomes OidcDependencyUnavailableException. The overloads without a transport use
 * OidcTransport.runtime().
 */
package io.norveto.idp.client;

import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

/**
 * Small HTTP adapter for OIDC control-plane traffic.
 */
class OidcHttp {
    private OidcHttp() {
    }

    static Response get(String url, String operation) {
        return get(url, operation, OidcTransport.runtime());
    }

    static Response get(String url, String operation, OidcTransport transport) {
        return send(WebRequest.get(url).header("Accept", "application/json").build(), transport);
    }

    static Response postForm(String url, String form, String operation) {
        return postForm(url, form, operation, OidcTransport.runtime());
    }

    static Response postForm(String url, String form, String operation, OidcTransport transport) {
        return send(WebRequest.post(url).header("Accept", "application/json")
                        .contentType("application/x-www-form-urlencoded")
                        .payload(form).build(), transport);
    }

    private static Response send(WebRequest request, OidcTransport transport) {
        try {
            WebResponse response = transport.send(request);
            // Reading the payload happens inside the try, so a body-conversion failure is also
            // reported as an outage.
            return new Response(response.getStatus(), response.getPayloadAs(String.class));
        } catch (RuntimeException failure) {
            throw new OidcDependencyUnavailableException();
        }
    }

    record Response(int status, String body) {
        @Override
        public String toString() {
            // Redacted so token responses and discovery bodies never appear in logs through this
            // record.
            return "OidcHttp.Response[redacted]";
        }
    }
}
