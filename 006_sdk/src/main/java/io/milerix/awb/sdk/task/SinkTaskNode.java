/*
 * Task node that exposes an end vertex, plus the sink translator and translator state that go with
 * it.
 */
package io.milerix.awb.sdk.task;

import io.milerix.awb.sdk.pipeline.EndVertex;
import io.milerix.awb.sdk.translator.SinkTranslator;
import io.milerix.awb.sdk.translator.TranslatorState;

public interface SinkTaskNode extends TaskNode {
    EndVertex getSink();

    SinkTranslator getSinkTranslator();

    /**
     * Declared with a raw type, so calling get() on the result yields Object.
     */
    TranslatorState getTranslatorState();
}
