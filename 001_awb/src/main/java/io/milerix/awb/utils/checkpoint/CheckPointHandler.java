/*
 * Keeps a checkpoint node and its properties, and decides whether a node's sub-DAG has changed. It
 * does this by comparing a freshly computed DAG checksum with the checksum stored on the node.
 */
package io.milerix.awb.utils.checkpoint;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.metadata.impl.dto.pipeline_properties.nodes.NodeProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckPointHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckPointHandler.class);
    private PipelineNode checkpointNode = null;
    private NodeProperties checkpoint = new NodeProperties();

    public PipelineNode getCheckpointNode() {
        return checkpointNode;
    }

    public void setCheckpointNode(PipelineNode checkpointNode) {
        this.checkpointNode = checkpointNode;
    }

    public NodeProperties getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(NodeProperties checkpoint) {
        this.checkpoint = checkpoint;
    }

    /**
     * Sets `materialized` to true only when the new checksum equals the stored one, and stores the
     * new checksum when they differ. For example, a stored value of null never equals, so the call
     * returns true and saves the checksum. An identical second call then returns false.
     */
    public static boolean checkpointChanged(PipelineNode node, Dag<PipelineNode> subDag) {
        Long dagCheckSum = PipelineUtil.getPipelineDagCheckSum(subDag);
        NodeProperties checkpoint = node.getCheckpoint();
        checkpoint.setMaterialized(dagCheckSum.equals(checkpoint.getCheckSum()));
        if(!checkpoint.getMaterialized()) {
            checkpoint.setCheckSum(dagCheckSum);
        }
        return !checkpoint.getMaterialized();
    }
}
