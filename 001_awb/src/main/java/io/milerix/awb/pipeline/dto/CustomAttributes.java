/*
 * Declares the polymorphic attribute objects a pipeline node can carry, which are chosen during
 * JSON reading by the derive_type property: GROUPBY gives GroupByAttributes and PIVOT_OUTPUT gives
 * PivotOutputAttributes.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.aggregate.GroupByAttributes;
import io.milerix.awb.pipeline.dto.pivot.PivotOutputAttributes;
import io.milerix.awb.pipeline.errors.Validator;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "derive_type")
@JsonSubTypes({
        @JsonSubTypes.Type(name = "GROUPBY", value = GroupByAttributes.class),
        @JsonSubTypes.Type(name = "PIVOT_OUTPUT", value = PivotOutputAttributes.class),
})
public interface CustomAttributes {
    String MODE_KEY = "mode";

    void resolveReferences(Validator validator, PipelineNode node, JobContext jobContext);
}
