package io.milerix.awb.exec.spark.task;

import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.task.impl.AbstractTaskNode;

import java.util.Map;

/**
 * The task of an analytics node: its predictor reads the rows of the query and writes the
 * predictions to the node's table.
 */
public class AnalyticsTaskNode extends AbstractTaskNode {

    private final AnalyticsNode<?> node;
    private final String selectQuery;
    private final Map<String, Object> parameters;

    /**
     * The query arrives already resolved by the translator's state, and the parameters are the
     * values that text refers to, so both must come from the same state.
     */
    public AnalyticsTaskNode(AnalyticsNode<?> node, String selectQuery, Map<String, Object> parameters) {
        this.node = node;
        this.selectQuery = selectQuery;
        // The map is stored as given, not copied.
        this.parameters = parameters;
    }

    public AnalyticsNode<?> getNode() {
        return node;
    }

    public String getSelectQuery() {
        return selectQuery;
    }

    /**
     * The values of the query's parameters, by name.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "AnalyticsTaskNode{id='" + id + "', node=" + node.getId() + "}";
    }
}
