/*
 * An interface with no members, so implementing it requires nothing.
 */
package io.milerix.awb.sdk.metadata;

public interface MetadataUtils {
}
