package io.milerix.awb.exec.spark.translator;

import com.google.common.base.Strings;

import io.milerix.awb.pipeline.dto.FilterNode;
import io.milerix.awb.translator.TranslatorContext;

/**
 * Keeps the parent's rows for which the filter expression holds; an expression with an analytic
 * (window) function is computed as a column first, since a WHERE clause cannot hold one.
 */
public class FilterTranslator extends SqlTranslator<FilterNode> {

    public FilterTranslator(FilterNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        String expression = node.getExpression();
        // A null or empty expression keeps every row.
        if (Strings.isNullOrEmpty(expression)) {
            return String.format("SELECT %s FROM (%s) t", getOutputList(), getInputQuery());
        }
        if (node.hasAnalyticsFunctions()) {
            // The window function is computed over all input rows before filtering, e.g. rank = 1
            // sees the unfiltered ranking. An input column named filter_condition would clash with
            // this alias.
            return String.format("SELECT %s FROM (SELECT *, %s AS filter_condition FROM (%s) t) t WHERE filter_condition",
                    getOutputList(), expression, getInputQuery());
        }
        return String.format("SELECT %s FROM (%s) t WHERE %s", getOutputList(), getInputQuery(), expression);
    }
}
