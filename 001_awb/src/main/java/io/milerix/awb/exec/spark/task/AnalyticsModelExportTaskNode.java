package io.milerix.awb.exec.spark.task;

import io.milerix.awb.pipeline.dto.AnalyticsModelExportNode;
import io.milerix.awb.task.impl.AbstractTaskNode;

/**
 * Saves the model of an analytics node to the export node's path and records it in the metastore.
 */
public class AnalyticsModelExportTaskNode extends AbstractTaskNode {

    private final AnalyticsModelExportNode exportNode;
    /**
     * Read by the export task to find the analytics node whose predictor holds the model to save.
     */
    private final String analyticsNodeId;

    public AnalyticsModelExportTaskNode(AnalyticsModelExportNode exportNode, String analyticsNodeId) {
        this.exportNode = exportNode;
        this.analyticsNodeId = analyticsNodeId;
    }

    public AnalyticsModelExportNode getExportNode() {
        return exportNode;
    }

    /**
     * The id of the analytics node whose task's output is the predictor holding the model.
     */
    public String getAnalyticsNodeId() {
        return analyticsNodeId;
    }

    @Override
    public String toString() {
        // The export node must not be null, since its id is read for the log form.
        return "AnalyticsModelExportTaskNode{id='" + id + "', node=" + exportNode.getId() + "}";
    }
}
