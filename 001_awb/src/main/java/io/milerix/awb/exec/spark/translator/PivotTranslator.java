/*
 * Builds a pivot query whose inner select keeps only the group-by expressions, the pivot column
 * and each distinct aggregated column of the parent's query. Spark's PIVOT groups by every column
 * it does not aggregate or pivot, so selecting anything else would split the groups. getNodeQuery
 * and getOutputExpression must agree on the pi and pi_aj names. Both take the positions from the
 * same lists: the configured pivot values and the node's aggregates.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.CustomAttributes;
import io.milerix.awb.pipeline.dto.Derivation;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.pivot.PivotAggregation;
import io.milerix.awb.pipeline.dto.pivot.PivotNode;
import io.milerix.awb.pipeline.dto.pivot.PivotOutputAttributes;
import io.milerix.awb.pipeline.dto.pivot.PivotValue;
import io.milerix.awb.translator.TranslatorContext;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Groups the parent's rows by the group-by expressions and turns each pivot value into columns:
 * one per aggregation, of the rows whose pivot column has that value (Spark's PIVOT). Pivot value
 * i is named pi and aggregation j aj, so their column is pi, or pi_aj for several aggregations.
 */
public class PivotTranslator extends SqlTranslator<PivotNode> {

    public PivotTranslator(PivotNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        // The index of each aggregate in this list becomes its alias suffix, so
        // getOutputExpression must look it up in the same list.
        List<PivotAggregation> aggregates = node.getAggregates();
        List<PivotValue> values = node.getPivotConfiguration().getPivotValues();
        String pivotColumn = node.getInputOrTempEntityByName(node.getPivotConfiguration().getColumn()).getOutputName();
        // Each group-by ends with ", " so the pivot column can follow directly; with no group-bys
        // this is empty.
        String groupBys = node.getGroupBys().stream()
                .map(groupBy -> String.format("%s AS %s, ", groupBy.getExpression(), groupBy.getDerivedField().getOutputName()))
                .collect(Collectors.joining());
        // distinct keeps a column that several aggregations use from being selected twice; the
        // leading ", " places each one after the pivot column.
        String aggregateColumns = aggregates.stream().map(aggregate -> ", " + getColumn(aggregate)).distinct().collect(Collectors.joining());
        String aggregations = IntStream.range(0, aggregates.size())
                .mapToObj(i -> String.format("%s AS a%d", aggregates.get(i).getExpression(getColumn(aggregates.get(i))), i))
                .collect(Collectors.joining(", "));
        // Each value is registered with state.addParameter instead of being written into the text,
        // e.g. two values give aliases p0 and p1.
        String pivotValues = IntStream.range(0, values.size())
                .mapToObj(i -> String.format("%s AS p%d", state.addParameter(values.get(i).getValue()), i))
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s FROM (SELECT %s%s%s FROM (%s) t) t\nPIVOT (%s FOR %s IN (%s))", getOutputList(), groupBys, pivotColumn,
                aggregateColumns, getInputQuery(), aggregations, pivotColumn, pivotValues);
    }

    private String getColumn(PivotAggregation aggregate) {
        return node.getInputOrTempEntityByName(aggregate.getAggColumn()).getOutputName();
    }

    /**
     * A group-by output is named by its grouping column, a pivot output by its pivot column.
     */
    @Override
    protected String getOutputExpression(Entity output) {
        if (output.getReferenceType() != Entity.Mapping.REFERENCE_TYPE.PROPERTY) {
            return super.getOutputExpression(output);
        }
        // A PROPERTY output of this node refers to a Derivation, so this unchecked cast holds.
        Derivation<CustomAttributes> derive = (Derivation<CustomAttributes>) output.getReferencedEntity();
        if (!(derive.getCustomAttributes() instanceof PivotOutputAttributes)) {
            // Group-by outputs carry no pivot attributes; the inner select already aliased them to
            // their derived field's output name.
            return derive.getDerivedField().getOutputName();
        }
        PivotOutputAttributes attributes = (PivotOutputAttributes) derive.getCustomAttributes();
        // Position of the referenced pivot value, e.g. the second value with one aggregate gives
        // "p1", and with two aggregates and the second one gives "p1_a1".
        String value = "p" + node.getPivotConfiguration().getPivotValues().indexOf(node.getPivotValue(attributes.getPivotValueId()));
        return node.getAggregates().size() == 1 ? value
                : value + "_a" + node.getAggregates().indexOf(node.getPivotAggregation(attributes.getPivotAggregationId()));
    }
}
