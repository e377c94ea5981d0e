/*
 * A record that pairs a Pkce with a state string and hides both from toString, so logging it
 * reveals neither.
 */
package io.norveto.idp.client;

/**
 * The proof key and state of one authorization request.
 */
public record OidcLoginState(Pkce pkce, String state) {
    /**
     * Both values are capabilities, so toString never prints them.
     */
    @Override
    public String toString() {
        return "OidcLoginState[redacted]";
    }
}
