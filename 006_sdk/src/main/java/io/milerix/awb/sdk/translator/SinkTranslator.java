/*
 * Empty marker interface, extended by LoadTargetTranslator and returned by SinkTaskNode.
 */
package io.milerix.awb.sdk.translator;

public interface SinkTranslator {
}
