/*
 * Store filled from a class-to-class map that exposes a BatchEngine.
 */
package io.milerix.awb.sdk.translator;

import io.milerix.awb.sdk.engine.BatchEngine;

import java.util.Map;

public interface TranslatorStore {
    /**
     * Keys and values are raw Class types, so no generic bounds are checked.
     */
    void populate(Map<Class, Class> translatorClasses);

    BatchEngine getExecutionEngine();
}
