package io.milerix.awb.exec.hive.translator;

import io.milerix.awb.exec.spark.translator.PivotTranslator;
import io.milerix.awb.pipeline.dto.pivot.PivotAggregation;
import io.milerix.awb.pipeline.dto.pivot.PivotNode;
import io.milerix.awb.pipeline.dto.pivot.PivotValue;
import io.milerix.awb.translator.TranslatorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The pivot on Hive, which has no PIVOT clause: for pivot value i and aggregation j, the column
 * vi_j holds the aggregation's column in the rows whose pivot column has that value, and the
 * aggregation of vi_j over each group is the column named as the Spark pivot names it (pi, or
 * pi_aj for several aggregations).
 */
public class HivePivotTranslator extends PivotTranslator {

    public HivePivotTranslator(PivotNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        List<PivotAggregation> aggregates = node.getAggregates();
        List<PivotValue> values = node.getPivotConfiguration().getPivotValues();
        String pivotColumn = node.getInputOrTempEntityByName(node.getPivotConfiguration().getColumn()).getOutputName();
        List<String> groupBys = node.getGroupBys().stream().map(groupBy -> groupBy.getDerivedField().getOutputName()).collect(Collectors.toList());
        List<String> valueColumns = node.getGroupBys().stream()
                .map(groupBy -> String.format("%s AS %s", groupBy.getExpression(), groupBy.getDerivedField().getOutputName()))
                .collect(Collectors.toList());
        // The group-by outputs come first so that the middle SELECT carries them next to the
        // aggregations.
        List<String> aggregations = new ArrayList<>(groupBys);
        for (int i = 0; i < values.size(); i++) {
            // The value is bound as a parameter; only its placeholder goes into the SQL text.
            String value = state.addParameter(values.get(i).getValue());
            for (int j = 0; j < aggregates.size(); j++) {
                String column = String.format("v%d_%d", i, j);
                // With no ELSE, rows of other pivot values give NULL, which the aggregation skips.
                valueColumns.add(String.format("CASE WHEN %s = %s THEN %s END AS %s", pivotColumn, value,
                        node.getInputOrTempEntityByName(aggregates.get(j).getAggColumn()).getOutputName(), column));
                // With values [a, b] and one aggregation, the columns are p0 and p1. With two
                // aggregations they are p0_a0, p0_a1, p1_a0 and p1_a1.
                aggregations.add(String.format("%s AS p%d%s", aggregates.get(j).getExpression(column), i, aggregates.size() == 1 ? "" : "_a" + j));
            }
        }
        // The inner SELECT computes the group-by expressions and the vi_j columns, the middle one
        // aggregates them per group, and the outer one gives the node's outputs. With no
        // group-bys, the whole input aggregates to one row.
        return String.format("SELECT %s FROM (SELECT %s FROM (SELECT %s FROM (%s) t) t%s) t", getOutputList(), String.join(", ", aggregations),
                String.join(", ", valueColumns), getInputQuery(), groupBys.isEmpty() ? "" : " GROUP BY " + String.join(", ", groupBys));
    }
}
