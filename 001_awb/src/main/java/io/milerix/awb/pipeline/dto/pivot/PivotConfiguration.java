/*
 * Jackson-bound pivot setup: the column whose values drive the pivot and the list of pivot values,
 * which PivotNode indexes by id during reference resolution.
 */
package io.milerix.awb.pipeline.dto.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PivotConfiguration {
    @JsonProperty("pivot_column")
    protected String column;

    @JsonProperty("pivot_values")
    protected List<PivotValue> pivotValues;

    public String getColumn() {
        return column;
    }

    public List<PivotValue> getPivotValues() {
        return pivotValues;
    }
}
