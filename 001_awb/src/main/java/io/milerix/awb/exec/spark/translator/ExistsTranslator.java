package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.ExistsNode;
import io.milerix.awb.translator.TranslatorContext;

/**
 * Keeps the rows of the outer parent for which a row of the inner parent meets the expression
 * (EXISTS), or none does (NOT EXISTS). The expression names each column by its parent's id and
 * its name there, as both parents are named here.
 */
public class ExistsTranslator extends SqlTranslator<ExistsNode> {

    public ExistsTranslator(ExistsNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        String outer = viewName(node.getOuterTable().getId());
        // Both parents are read through their views by id, so the expression can name columns from
        // either, while only the outer parent's columns are selected.
        String query = String.format("SELECT %s FROM %s WHERE %s (SELECT 1 FROM %s WHERE %s)", getInputList(node.getOuterTable().getId()), outer,
                node.getType(), viewName(node.getInnerTable().getId()), node.getExpression());
        return String.format("SELECT %s FROM (%s) t", getOutputList(), withTemporaryColumns(query));
    }
}
