/*
 * Sink translator that also reports audit column injection and an entity's output name.
 */
package io.milerix.awb.translator;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.sdk.translator.SinkTranslator;

public interface TargetTranslator extends SinkTranslator {
    boolean injectAuditColumns();
    String getOutputNameForProperty(Entity property);
}
