/*
 * Builds an aggregate node's SQL by wrapping the parent's query as a subquery aliased t and
 * selecting the output list over it. A GROUP BY is added only when group-by expressions exist.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.AggregateNode;
import io.milerix.awb.pipeline.dto.Derivation;
import io.milerix.awb.translator.TranslatorContext;

import java.util.stream.Collectors;

/**
 * Groups the parent's rows by the group-by expressions; the aggregate outputs are their
 * aggregate expressions.
 */
public class AggregateTranslator extends SqlTranslator<AggregateNode> {

    public AggregateTranslator(AggregateNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        // The group-by expressions are joined with commas, so a and b give "GROUP BY a, b". An
        // empty list gives an empty string, and then no GROUP BY clause is written.
        String groupBy = node.getGroupBys().stream().map(Derivation::getExpression).collect(Collectors.joining(", "));
        return String.format("SELECT %s FROM (%s) t%s", getOutputList(), getInputQuery(),
                groupBy.isEmpty() ? "" : " GROUP BY " + groupBy);
    }
}
