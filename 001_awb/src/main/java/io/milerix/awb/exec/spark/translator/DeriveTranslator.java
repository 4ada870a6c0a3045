/*
 * Builds a derive node's query as the output list selected over the parent's query, aliased t. The
 * derived expressions can only come through the output list, since no other clause is added.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.DeriveNode;
import io.milerix.awb.translator.TranslatorContext;

/**
 * Passes the parent's columns on and adds the derived ones.
 */
public class DeriveTranslator extends SqlTranslator<DeriveNode> {

    public DeriveTranslator(DeriveNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        return String.format("SELECT %s FROM (%s) t", getOutputList(), getInputQuery());
    }
}
