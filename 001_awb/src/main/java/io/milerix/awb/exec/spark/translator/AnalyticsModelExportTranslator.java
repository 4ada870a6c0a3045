package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.exec.spark.task.AnalyticsModelExportTaskNode;
import io.milerix.awb.pipeline.dto.AnalyticsModelExportNode;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.Translator;
import io.milerix.awb.translator.TranslatorContext;

/**
 * Exports the model trained by the node's parent analytics node, which in a batch plan is the
 * source reading that node's table under the node's id.
 */
public class AnalyticsModelExportTranslator extends Translator {

    private final AnalyticsModelExportNode node;

    public AnalyticsModelExportTranslator(AnalyticsModelExportNode node, TranslatorContext translatorContext) {
        super(translatorContext);
        this.node = node;
    }

    @Override
    public TaskNode translate() {
        // The id of the node's parent, the analytics node, whose task output is the predictor that
        // the export task reads the model from.
        return new AnalyticsModelExportTaskNode(node, getParent(node));
    }
}
