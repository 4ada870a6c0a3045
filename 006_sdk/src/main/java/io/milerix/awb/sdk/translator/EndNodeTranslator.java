/*
 * Empty marker interface with no methods, extending no other type.
 */
package io.milerix.awb.sdk.translator;

public interface EndNodeTranslator {
}
