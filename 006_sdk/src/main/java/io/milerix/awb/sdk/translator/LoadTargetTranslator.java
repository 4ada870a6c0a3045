/*
 * Empty interface that only narrows SinkTranslator, adding no methods.
 */
package io.milerix.awb.sdk.translator;

public interface LoadTargetTranslator extends SinkTranslator {
}
