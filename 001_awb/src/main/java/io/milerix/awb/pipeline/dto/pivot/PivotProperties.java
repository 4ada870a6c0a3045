/*
 * Holds a pivot node's aggregations and derivations and validates them. It requires exactly one
 * incoming node, non-empty derivations and aggregations, and no duplicate aggregation. It then
 * resolves each derivation and, in a second pass, each derivation's custom attributes.
 */
package io.milerix.awb.pipeline.dto.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.CustomAttributes;
import io.milerix.awb.pipeline.dto.Derivation;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.PipelineNodeProperties;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.List;
import java.util.Set;

public class PivotProperties implements PipelineNodeProperties<PivotNode, CustomAttributes> {

    public static final String AGGREGATIONS = "aggregations";

    @JsonProperty(AGGREGATIONS)
    private List<PivotAggregation> pivotAggregations = Lists.newArrayList();

    @JsonProperty("derivations")
    protected List<Derivation<CustomAttributes>> derives = Lists.newArrayList();

    public List<PivotAggregation> getPivotAggregations() {
        return pivotAggregations;
    }

    @Override
    public void resolveReferences(Validator validator, PipelineNode node, JobContext jobContext) {

        List<PipelineNode> incomingNodes = jobContext.getPipelineNodeDag().getIncomingNodes(node);
        // With any count other than one input, the rest of the checks and the resolution are
        // skipped.
        if (!validator.checkState(incomingNodes.size() == 1, "Wrong number of input nodes")) {
            return;
        }
        validator.checkState(derives != null && !derives.isEmpty(), "No group by columns or derive values specified!");
        validator.checkState(pivotAggregations != null && !pivotAggregations.isEmpty(), "Pivot aggregations cannot be empty!!");
        // Duplicates are found through PivotAggregation.toString. For example, two non-distinct
        // "SUM" aggregations on column "amount" with different ids give the same string and are
        // flagged.
        if (pivotAggregations != null && pivotAggregations.size() > 0 )  {
            Set<String> aggregate = Sets.newHashSet();
            for (PivotAggregation pivotAggregation : pivotAggregations) {
                validator.checkState(!aggregate.contains(pivotAggregation.toString()),
                        "Duplicate entry for aggregate function/column combination!!");
                aggregate.add(pivotAggregation.toString());
            }
        }
        if (derives != null && derives.size() > 0) {
            // The node must be a PivotNode, or the cast throws ClassCastException.
            PivotNode pivotNode = (PivotNode)node;
            for (Derivation<CustomAttributes> pivotOutput : pivotNode.getPivotOutputs()) {
                // Overwrites any JSON-supplied original expression of each pivot output with the
                // literal "1" before the derivations are resolved.
                pivotOutput.setOriginalExpression("1");
            }
            // All derivations are resolved first, then their custom attributes, in two passes.
            validator.checkList(derives, "derivations", derive ->
                    derive.resolveReferences(validator, node, jobContext));
            validator.checkList(derives, "derivations",
                    c -> c.getCustomAttributes().resolveReferences(validator, node, jobContext));
        } else {
            // A null or empty list becomes a new empty list, so getPropertyDerives returns
            // non-null once this path has run.
            derives = Lists.newArrayListWithCapacity(0);
        }
    }

    @Override
    public List<Derivation<CustomAttributes>> getPropertyDerives() {
        return derives;
    }

    /**
     * Returns a fixed 0 whatever the contents.
     */
    @Override
    public long getChecksum() {
        return 0;
    }
}
