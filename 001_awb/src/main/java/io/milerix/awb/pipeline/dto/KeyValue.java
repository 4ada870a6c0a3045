package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One key and value of a custom node's mappings.
 */
public class KeyValue {
    /**
     * Filled from JSON by field name; there are no accessors.
     */
    @JsonProperty("key")
    String key;

    @JsonProperty("value")
    String value;
}
