package io.norveto.idp.client;

/**
 * Token-endpoint client authentication methods.
 */
public enum OidcTokenEndpointAuthMethod {
    /** Public client: PKCE alone, no client credential. */
    NONE,
    /** RFC 7523 client assertion signed with the client's private key. */
    PRIVATE_KEY_JWT
}
