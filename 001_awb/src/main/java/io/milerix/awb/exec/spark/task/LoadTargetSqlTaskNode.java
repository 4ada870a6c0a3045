package io.milerix.awb.exec.spark.task;

import io.milerix.awb.exec.spark.translator.SqlLoadTargetTranslator;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.translator.TranslatorState;
import io.milerix.awb.task.impl.LoadTargetTaskNode;

/**
 * The task of a DAG that ends in a load target: the rows of its query go to the target's store,
 * or, for a task with an output key, back to the caller as the viewed rows.
 */
public class LoadTargetSqlTaskNode extends ViewableTaskNode implements LoadTargetTaskNode {

    private final SqlLoadTargetTranslator<?> translator;

    /**
     * The sink, its translator and the translator state all come from this one translator, so they
     * always agree; outputKey and rowLimit matter only for a viewed task.
     */
    public LoadTargetSqlTaskNode(SqlLoadTargetTranslator<?> translator, String outputKey, int rowLimit) {
        super(outputKey, rowLimit);
        this.translator = translator;
    }

    @Override
    public LoadTarget getSink() {
        return translator.getTargetNode();
    }

    @Override
    public SqlLoadTargetTranslator<?> getSinkTranslator() {
        return translator;
    }

    @Override
    public TranslatorState getTranslatorState() {
        return translator.getState();
    }

    @Override
    public String toString() {
        // The sink is read through the translator, so it must be set for toString to work.
        return "LoadTargetSqlTaskNode{id='" + id + "', sink=" + getSink().getId() + "}";
    }
}
