package io.milerix.awb.exec.spark.task;

import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.task.impl.AbstractTaskNode;

/**
 * The task of an analytics node: its predictor reads the rows of the query and writes the
 * predictions to the node's table.
 */
public class AnalyticsTaskNode extends AbstractTaskNode {

    private final AnalyticsNode<?> node;
    private final String selectQuery;

    public AnalyticsTaskNode(AnalyticsNode<?> node, String selectQuery) {
        this.node = node;
        this.selectQuery = selectQuery;
    }

    public AnalyticsNode<?> getNode() {
        return node;
    }

    public String getSelectQuery() {
        return selectQuery;
    }

    @Override
    public String toString() {
        return "AnalyticsTaskNode{id='" + id + "', node=" + node.getId() + "}";
    }
}
