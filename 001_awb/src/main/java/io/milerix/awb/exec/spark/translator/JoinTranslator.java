/*
 * Builds the Spark SQL of a join node in two layers. The inner select takes each input column
 * under its output name from a chain of joins that starts at the left parent. The inherited
 * helpers then add the temporary columns and project the node's outputs. An optional broadcast
 * hint names views by port id, and getCondition supplies the ON clause of every port that is not a
 * cross join.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.JoinNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.translator.TranslatorContext;

import java.util.stream.Collectors;

/**
 * Joins the left parent with each right port in turn, each parent named by its node id as the
 * port conditions and advanced expressions name it; the input columns are then the node's
 * namespace for its outputs.
 */
public class JoinTranslator extends SqlTranslator<JoinNode> {

    /**
     * Compared without regard to case, so "cross" or "Cross" also skips the ON clause, which a
     * Spark CROSS JOIN does not take.
     */
    private static final String CROSS_JOIN = "CROSS";

    public JoinTranslator(JoinNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        String columns = getInputColumns().stream()
                .map(input -> String.format("%s AS %s", getQualifiedName(input), input.getOutputName()))
                .collect(Collectors.joining(", "));
        // A null or empty broadcast list gives no hint; ports a and b give a hint naming both
        // their views, placed right after SELECT.
        String hint = node.getBroadcastPortIds() == null || node.getBroadcastPortIds().isEmpty() ? ""
                : String.format("/*+ BROADCAST(%s) */ ", node.getBroadcastPortIds().stream().map(SqlTranslator::viewName).collect(Collectors.joining(", ")));
        // Ports are appended in list order, so each join applies to the result of the ones before
        // it.
        StringBuilder from = new StringBuilder(viewName(node.getLeftTable().getId()));
        for (JoinNode.RightPort rightPort : node.getRightPorts()) {
            from.append(String.format("\n%s JOIN %s", rightPort.getJoinType().toUpperCase(), viewName(rightPort.getRightTable().getId())));
            if (!CROSS_JOIN.equalsIgnoreCase(rightPort.getJoinType())) {
                from.append(" ON ").append(getCondition(rightPort));
            }
        }
        // With no input columns the inner select falls back to "*".
        return String.format("SELECT %s FROM (%s) t", getOutputList(),
                withTemporaryColumns(String.format("SELECT %s%s FROM %s", hint, columns.isEmpty() ? "*" : columns, from)));
    }

    private String getCondition(JoinNode.RightPort rightPort) {
        // An ADVANCED port's expression is used as written; otherwise each column pair becomes an
        // equality, e.g. two pairs give "l.a = r.a AND l.b = r.b".
        if (rightPort.getMode() == PipelineNode.Mode.ADVANCED) {
            return rightPort.getExpression();
        }
        return rightPort.getJoinColumns().stream()
                .map(joinColumn -> String.format("%s = %s", getQualifiedName(joinColumn.getLeftColumn()), getQualifiedName(joinColumn.getRightColumn())))
                .collect(Collectors.joining(" AND "));
    }

}
