package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.InNotInNode;
import io.milerix.awb.translator.TranslatorContext;

/**
 * Keeps the rows of the outer parent whose outer column is (or is not) among the values of the
 * inner column of the inner parent.
 */
public class InNotInTranslator extends SqlTranslator<InNotInNode> {

    public InNotInTranslator(InNotInNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        String outer = viewName(node.getOuterTable().getId());
        // The node's type is written as the operator between the column and the subquery. By SQL's
        // null rules, under NOT IN a null among the inner values lets no outer row through.
        String query = String.format("SELECT %s FROM %s WHERE %s.%s %s (SELECT %s FROM %s)", getInputList(node.getOuterTable().getId()), outer,
                outer, node.getOuterEntity().getInputName(), node.getType(), node.getInnerEntity().getInputName(),
                viewName(node.getInnerTable().getId()));
        return String.format("SELECT %s FROM (%s) t", getOutputList(), withTemporaryColumns(query));
    }
}
