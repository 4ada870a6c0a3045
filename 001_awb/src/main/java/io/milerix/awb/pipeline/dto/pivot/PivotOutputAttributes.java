/*
 * Custom attributes that tie a pivot-output derivation to one aggregation id and one pivot value
 * id, read from the JSON keys held in the constants. PivotNode reads both ids to build its
 * (aggregation, value) lookup. Nothing is checked here; PivotNode checks only that the pivot value
 * exists.
 */
package io.milerix.awb.pipeline.dto.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.CustomAttributes;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.errors.Validator;

public class PivotOutputAttributes implements CustomAttributes {

    private static final String REFERENCE_AGGREGATE_ID = "reference_aggregate_id";
    private static final String REFERENCE_PIVOT_VALUE_ID = "reference_pivot_value_id";


    @JsonProperty("mode")
    private PipelineNode.Mode mode;

    @JsonProperty(REFERENCE_AGGREGATE_ID)
    private String pivotAggregationId;
    @JsonProperty(REFERENCE_PIVOT_VALUE_ID)
    private String pivotValueId;

    public String getPivotAggregationId() {
        return pivotAggregationId;
    }


    public String getPivotValueId() {
        return pivotValueId;
    }


    /**
     * Does nothing; PivotNode.resolveReferences does the pivot-value check for these attributes.
     */
    @Override
    public void resolveReferences(Validator validator, PipelineNode node, JobContext jobContext) {

    }
}
