package io.milerix.awb.exec.spark.task;

import io.milerix.awb.task.impl.AbstractTaskNode;

/**
 * Base of the tasks of a DAG that ends in a sink: for a task with an output key (a viewed node),
 * the first rows of its query go back to the caller instead of the sink.
 */
public abstract class ViewableTaskNode extends AbstractTaskNode {

    private final String outputKey;
    /**
     * Matters only when outputKey is set; without an output key the rows go to the sink.
     */
    private final int rowLimit;

    protected ViewableTaskNode(String outputKey, int rowLimit) {
        this.outputKey = outputKey;
        this.rowLimit = rowLimit;
    }

    @Override
    public String getOutputKey() {
        return outputKey;
    }

    /**
     * The number of rows a viewing task returns.
     */
    public int getRowLimit() {
        return rowLimit;
    }
}
