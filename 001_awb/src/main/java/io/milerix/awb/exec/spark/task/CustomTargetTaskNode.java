package io.milerix.awb.exec.spark.task;

import io.milerix.awb.exec.spark.translator.SqlTranslatorState;
import io.milerix.awb.pipeline.dto.CustomTargetNode;
import io.milerix.awb.task.impl.AbstractTaskNode;

import java.util.Map;

/**
 * The task of a custom target: the extension of the node writes the rows of the query.
 */
public class CustomTargetTaskNode extends AbstractTaskNode {

    private final CustomTargetNode node;
    /**
     * The state is kept rather than a finished query, so the query reflects what the state holds
     * when the task asks for it, not when the task was made.
     */
    private final SqlTranslatorState state;
    /**
     * The query text before the state resolves it.
     */
    private final String select;

    public CustomTargetTaskNode(CustomTargetNode node, SqlTranslatorState state, String select) {
        this.node = node;
        this.state = state;
        this.select = select;
    }

    public CustomTargetNode getNode() {
        return node;
    }

    /**
     * The query of the rows, made when asked, since the rows of custom nodes before the target
     * are made then.
     */
    public String getSelectQuery() {
        return state.getQuery(select);
    }

    /**
     * The values of the query's parameters, by name.
     */
    public Map<String, Object> getParameters() {
        return state.getParameters();
    }

    @Override
    public String toString() {
        return "CustomTargetTaskNode{id='" + id + "', node=" + node.getId() + "}";
    }
}
