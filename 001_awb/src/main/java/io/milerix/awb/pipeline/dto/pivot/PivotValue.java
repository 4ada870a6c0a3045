/*
 * One pivot value with its id and value text; PivotNode indexes these by id, and pivot-output
 * attributes refer to them by that id.
 */
package io.milerix.awb.pipeline.dto.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PivotValue {
    @JsonProperty("id")
    String id;

    @JsonProperty("value")
    String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
