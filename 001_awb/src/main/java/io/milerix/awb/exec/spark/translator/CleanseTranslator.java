package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.CleanseNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.translator.TranslatorContext;

import java.util.List;

/**
 * Rewrites the cleanup column of each lookup through its lookup table: a value found in the
 * lookup column becomes the value column of that row; a value not found stays as it is.
 */
public class CleanseTranslator extends SqlTranslator<CleanseNode> {

    public CleanseTranslator(CleanseNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        StringBuilder joins = new StringBuilder();
        List<CleanseNode.Transformation> transformations = node.getTransformations();
        for (int i = 0; i < transformations.size(); i++) {
            // Every transformation must be a lookup, since any other kind fails this cast.
            CleanseNode.LookupTransformation<?> lookup = (CleanseNode.LookupTransformation<?>) transformations.get(i);
            // Each lookup gets the alias l0, l1, and so on by its index, which getOutputExpression
            // relies on. LEFT JOIN keeps unmatched rows, while a key repeated in a lookup table
            // repeats the row once per match.
            joins.append(String.format("\nLEFT JOIN (SELECT `%s` AS k, `%s` AS v FROM `%s`.`%s`) l%d ON t.%s = l%d.k",
                    lookup.getLookupColumnName(), lookup.getValueColumnName(), lookup.getLookupSchemaName(), lookup.getLookupTableName(),
                    i, lookup.getCleanupColumn().getOutputName(), i));
        }
        return String.format("SELECT %s FROM (%s) t%s", getOutputList(), getInputQuery(), joins);
    }

    /**
     * The output of a cleanup column takes the value its lookup found.
     */
    @Override
    protected String getOutputExpression(Entity output) {
        String value = super.getOutputExpression(output);
        List<CleanseNode.Transformation> transformations = node.getTransformations();
        for (int i = 0; i < transformations.size(); i++) {
            Entity cleanupColumn = ((CleanseNode.LookupTransformation<?>) transformations.get(i)).getCleanupColumn();
            if (output.equals(node.getOutputEntityMap().get(cleanupColumn.getId()))) {
                // l%d.k is NULL only when no key matched, which keeps the old value, e.g. CASE
                // WHEN l0.k IS NULL THEN x ELSE l0.v END. A NULL input never matches, so it stays
                // NULL.
                value = String.format("CASE WHEN l%d.k IS NULL THEN %s ELSE l%d.v END", i, value, i);
            }
        }
        return value;
    }
}
