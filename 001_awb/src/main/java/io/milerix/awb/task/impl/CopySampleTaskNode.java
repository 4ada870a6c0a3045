/*
 * Immutable task node that holds a pipeline id and a source node, both set once in the constructor
 * and read back through getters.
 */
package io.milerix.awb.task.impl;

import io.milerix.awb.pipeline.dto.SourceNode;

public class CopySampleTaskNode extends AbstractTaskNode {
    private final String pipelineId;
    private final SourceNode sourceNode;

    public CopySampleTaskNode(String pipelineId, SourceNode sourceNode) {
        this.pipelineId = pipelineId;
        this.sourceNode = sourceNode;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public SourceNode getSourceNode() {
        return sourceNode;
    }

    @Override
    public String toString() {
        // Only the source node's id is printed, so sourceNode must be non-null here; priority is a
        // literal 1, and id is inherited from the parent class.
        return "CopySampleTaskNode{" +
                "pipelineId='" + pipelineId + '\'' +
                ", sourceNode=" + sourceNode.getId() +
                ", priority=" + 1 +
                ", id='" + id + '\'' +
                '}';
    }
}
