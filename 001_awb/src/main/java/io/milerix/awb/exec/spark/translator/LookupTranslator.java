package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.LookupNode;
import io.milerix.awb.translator.TranslatorContext;

import java.util.stream.Stream;

/**
 * Gives each row of the parent the value, in the rule table's column of the derived output's name,
 * of the rule that matches it: its lookup columns equal to the row's columns, and the row's range
 * columns between its start and end columns. Of several matching rules the one of the lowest
 * priority column value wins; a row no rule matches gets the default value.
 */
public class LookupTranslator extends SqlTranslator<LookupNode> {

    public LookupTranslator(LookupNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        LookupNode.Properties properties = node.getProperties();
        // With no lookup and no range columns the condition is TRUE, so every rule matches every
        // row. BETWEEN includes both the start and the end value.
        String conditions = Stream.concat(
                properties.getLookupColumns().entrySet().stream()
                        .map(rule -> String.format("t.%s = r.`%s`", getColumn(rule.getKey()), rule.getValue())),
                properties.getRangeColumns().stream()
                        .map(rule -> String.format("t.%s BETWEEN r.`%s` AND r.`%s`", getColumn(rule.getInputColumnName()),
                                rule.getRangeStartColumn(), rule.getRangeEndColumn())))
                .reduce((left, right) -> left + " AND " + right).orElse("TRUE");
        // When priority is ignored, all matches rank on the constant 1, so which matching rule
        // wins is not fixed.
        String priority = properties.isPriorityIgnore() ? "1" : String.format("r.`%s`", properties.getPriorityColumnName());
        // The row id is taken before the join, so each partition holds one parent row's matches.
        // The LEFT JOIN gives an unmatched row a null lookup_value at rank 1.
        return String.format("SELECT %s FROM (SELECT t.*, r.`%s` AS lookup_value, row_number() OVER (PARTITION BY t.lookup_row_id ORDER BY %s) AS lookup_rank"
                        + "\nFROM (SELECT *, %s AS lookup_row_id FROM (%s) t) t"
                        + "\nLEFT JOIN `%s`.`%s` r ON %s) t WHERE lookup_rank = 1",
                getOutputList(), properties.getDeriveColumnName(), priority, getRowIdExpression(), getInputQuery(), properties.getSchemaName(), properties.getTableName(),
                conditions);
    }

    /**
     * A distinct id of each row of the parent, by which the rules matching the row are ranked.
     */
    protected String getRowIdExpression() {
        // Spark's monotonically_increasing_id is unique per row but not consecutive.
        return "monotonically_increasing_id()";
    }

    private String getColumn(String name) {
        // Names are lowercased before the entity is looked up.
        return node.getInputOrTempEntityByName(name.toLowerCase()).getOutputName();
    }

    /**
     * The derived output is the value of the rule found, or the default value.
     */
    @Override
    protected String getOutputExpression(Entity output) {
        if (output.getReferenceType() != Entity.Mapping.REFERENCE_TYPE.PROPERTY) {
            return super.getOutputExpression(output);
        }
        String defaultValue = node.getProperties().getDefaultValue();
        // A null default leaves unmatched rows null. Any other default is bound as a parameter.
        return defaultValue == null ? "lookup_value" : String.format("coalesce(lookup_value, %s)", state.addParameter(defaultValue));
    }
}
