package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.UnpivotNode;
import io.milerix.awb.translator.TranslatorContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns each row of the parent into one row per unpivot column: the outputs of the derivation, in
 * their reference order, get the column's name and its value (or only its value, for a single
 * output), the values of all the columns taken to their common type.
 */
public class UnpivotTranslator extends SqlTranslator<UnpivotNode> {

    public UnpivotTranslator(UnpivotNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        // Only the first property derivation is read; its fields name the generated columns.
        List<Entity> fields = node.getPropertyDerives().get(0).getDerivedFields();
        // With two or more fields, each column adds its name (as a parameter) and its value to a
        // map. Otherwise its value alone goes into an array. Example: columns a, b give map(:p1,
        // a, :p2, b).
        String rows = node.getUnpivotEntities().stream()
                .map(column -> fields.size() > 1 ? String.format("%s, %s", state.addParameter(column.getGivenName()), column.getOutputName())
                        : column.getOutputName())
                .collect(Collectors.joining(", "));
        // explode yields one row per map entry as key and value, or one per array element.
        return String.format("SELECT %s FROM (%s) t\nLATERAL VIEW explode(%s(%s)) u AS %s", getOutputList(), getInputQuery(),
                fields.size() > 1 ? "map" : "array", rows, fields.stream().map(Entity::getOutputName).collect(Collectors.joining(", ")));
    }

    /**
     * An unpivoted column is named by the view.
     */
    @Override
    protected String getOutputExpression(Entity output) {
        // An unpivoted output is named in the AS list of the view.
        return output.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.PROPERTY ? output.getOutputName() : super.getOutputExpression(output);
    }
}
