package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.exec.spark.task.AnalyticsTaskNode;
import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.stream.Collectors;

/**
 * An analytics node is a cut point and its own sink: as the end of its DAG it makes the task that
 * trains (or loads) the model and writes the predictions to the node's table, reading its input
 * columns under their given names, the names the predictors use. Inside a longer DAG (validating
 * the nodes after it) it stands for that table: its input columns and a typed empty value for
 * each column the model adds.
 */
public class AnalyticsTranslator extends SqlTranslator<AnalyticsNode<?>> {

    public AnalyticsTranslator(AnalyticsNode<?> node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public TaskNode translate() {
        // As the end of its DAG, the node resolves its query now with the state's parameters.
        // Otherwise it is one step of the longer query.
        if (isEndNode(node)) {
            return new AnalyticsTaskNode(node, state.getQuery(getSelectQuery()), state.getParameters());
        }
        return super.translate();
    }

    private String getSelectQuery() {
        // Each input column is renamed to its escaped given name, because the predictors read the
        // columns by those names.
        String columns = getInputColumns().stream()
                .map(input -> String.format("%s AS %s", input.getInputName(), AwbUtil.escapeSqlIdentifier(input.getGivenName())))
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s FROM %s", columns, viewName(getParent(node)));
    }

    /**
     * The children of a boundary node read its columns by their input names.
     */
    @Override
    protected String getNodeQuery() {
        // Columns taken from the input keep their values. Each column the model adds becomes a
        // NULL typed as DOUBLE, so the nodes after it validate against a typed column without a
        // model.
        String columns = getOutputColumns(node).stream()
                .map(output -> String.format("%s AS %s", output.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.INPUT
                        ? output.getReferencedEntity().getOutputName() : "CAST(NULL AS DOUBLE)", output.getInputName()))
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s FROM (%s) t", columns, getInputQuery());
    }
}
