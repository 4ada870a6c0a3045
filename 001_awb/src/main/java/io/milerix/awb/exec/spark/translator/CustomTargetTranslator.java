package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.exec.spark.task.CustomTargetTaskNode;
import io.milerix.awb.pipeline.dto.CustomTargetNode;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.TranslatorContext;

/**
 * Makes the task of a DAG that ends in a custom target: its SparkCustomTarget writes the rows of
 * the target's columns, under their given names.
 */
public class CustomTargetTranslator extends SqlTranslator<CustomTargetNode> {

    public CustomTargetTranslator(CustomTargetNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public TaskNode translate() {
        // The query text is passed unresolved together with the state, so the custom views before
        // the target are resolved when the task asks, not now.
        return new CustomTargetTaskNode(node, state, getNodeQuery());
    }

    @Override
    protected String getNodeQuery() {
        return String.format("SELECT %s FROM (%s) t", getOutputList(), getInputQuery());
    }
}
