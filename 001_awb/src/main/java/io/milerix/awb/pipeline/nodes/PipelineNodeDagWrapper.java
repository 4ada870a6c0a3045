package io.milerix.awb.pipeline.nodes;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.dag.api.DagNode;

/**
 * A sub-DAG of the pipeline (up to a cut point, or a single drop node) that becomes one task.
 */
public class PipelineNodeDagWrapper implements DagNode {

    private final String id;

    /**
     * The nodes that the one task runs.
     */
    private final Dag<PipelineNode> pipelineNodeDag;

    public PipelineNodeDagWrapper(String id, Dag<PipelineNode> pipelineNodeDag) {
        this.id = id;
        this.pipelineNodeDag = pipelineNodeDag;
    }

    @Override
    public String getId() {
        return id;
    }

    public Dag<PipelineNode> getPipelineNodeDag() {
        return pipelineNodeDag;
    }

    @Override
    public String toString() {
        // Shows only the id, not the nodes of the DAG.
        return "PipelineNodeDagWrapper{id='" + id + "'}";
    }
}
