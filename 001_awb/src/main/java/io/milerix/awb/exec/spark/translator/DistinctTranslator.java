/*
 * Builds a distinct node's query with SELECT DISTINCT over the parent's query, so duplicates are
 * judged on the output columns alone. For example, parent rows (1, x) and (1, y) give one row when
 * only the first column is output.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.DistinctNode;
import io.milerix.awb.translator.TranslatorContext;

/**
 * The distinct rows of the distinct columns.
 */
public class DistinctTranslator extends SqlTranslator<DistinctNode> {

    public DistinctTranslator(DistinctNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        return String.format("SELECT DISTINCT %s FROM (%s) t", getOutputList(), getInputQuery());
    }
}
