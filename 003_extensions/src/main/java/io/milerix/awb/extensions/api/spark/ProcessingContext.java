package io.milerix.awb.extensions.api.spark;

import java.util.Map;

/**
 * This class wraps the execution engine context as objects in the processing context
 * that gets provided by the pipeline.
 */
public class ProcessingContext {
    Map<String, Object> prcContextMap;

    public ProcessingContext(Map<String, Object> prcContextMap) {
        this.prcContextMap = prcContextMap;
    }

    /**
     * Looks up the key and casts it to the requested type; a missing key yields null, a value of
     * another type throws ClassCastException.
     */
    public <T> T getValue(String key, Class<T> type) {
        return type.cast(prcContextMap.get(key));
    }
}
