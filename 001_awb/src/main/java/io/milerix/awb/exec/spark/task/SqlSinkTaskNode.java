package io.milerix.awb.exec.spark.task;

import io.milerix.awb.exec.spark.translator.SqlTargetTranslator;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.task.SinkTaskNode;
import io.milerix.awb.sdk.translator.TranslatorState;

/**
 * The task of a DAG that ends in a target: the rows of its query go to the target's table, or,
 * for a task with an output key, back to the caller as the viewed rows.
 */
public class SqlSinkTaskNode extends ViewableTaskNode implements SinkTaskNode {

    private final SqlTargetTranslator translator;

    /**
     * The sink, its translator and the translator state all come from one translator, so they
     * always agree; outputKey and rowLimit matter only when the task is viewed.
     */
    public SqlSinkTaskNode(SqlTargetTranslator translator, String outputKey, int rowLimit) {
        super(outputKey, rowLimit);
        this.translator = translator;
    }

    @Override
    public TargetNode getSink() {
        return translator.getTargetNode();
    }

    @Override
    public SqlTargetTranslator getSinkTranslator() {
        return translator;
    }

    @Override
    public TranslatorState getTranslatorState() {
        return translator.getState();
    }

    @Override
    public String toString() {
        return "SqlSinkTaskNode{id='" + id + "', sink=" + getSink().getId() + "}";
    }
}
