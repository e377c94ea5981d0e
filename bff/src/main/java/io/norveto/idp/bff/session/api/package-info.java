/**
 * Applies the SDK's LocalOnly publishing annotation to the whole session api package.
 */
@LocalOnly
package io.norveto.idp.bff.session.api;

import io.norveto.sdk.publishing.LocalOnly;
