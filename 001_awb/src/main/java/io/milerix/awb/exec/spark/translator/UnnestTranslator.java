package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.Derivation;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.UnnestNode;
import io.milerix.awb.translator.TranslatorContext;

import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Turns each row of the parent into the rows its unnest functions generate: one LATERAL VIEW per
 * derivation, of the function applied to the expression (or, in advanced mode, of the
 * expression), whose generated columns are the outputs linked to the derivation in their
 * reference order. An OUTER view keeps the rows that generate none.
 */
public class UnnestTranslator extends SqlTranslator<UnnestNode> {

    public UnnestTranslator(UnnestNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        StringBuilder views = new StringBuilder();
        // Numbers the view aliases u0, u1, ..., one per derivation, so that they stay distinct.
        int view = 0;
        for (Derivation<UnnestNode.CustomAttributes> derive : node.getPropertyDerives()) {
            UnnestNode.CustomAttributes attributes = derive.getCustomAttributes();
            String generator = attributes.getMode() == UnnestNode.MODE_TYPE.ADVANCED ? attributes.getExpression()
                    : String.format("%s(%s)", attributes.getFunction(), attributes.getExpression());
            // A null view type gives a plain LATERAL VIEW. Example: LATERAL VIEW OUTER
            // explode(items) u0 AS item.
            views.append(String.format("\nLATERAL VIEW %s %s u%d AS %s", Objects.toString(attributes.getViewType(), ""), generator, view++,
                    derive.getDerivedFields().stream().map(Entity::getOutputName).collect(Collectors.joining(", "))));
        }
        // The views follow the alias t, so their generators read the parent's and the temporary
        // columns.
        return String.format("SELECT %s FROM (%s) t%s", getOutputList(), getInputQuery(), views);
    }

    /**
     * A generated column is named by the view.
     */
    @Override
    protected String getOutputExpression(Entity output) {
        // A property output is named in the AS list of its view.
        return output.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.PROPERTY ? output.getOutputName() : super.getOutputExpression(output);
    }
}
