/*
 * Plans an interactive run that refreshes sample data: its sub dag holds only the pipeline's start
 * nodes that are source nodes, with no edges, so the base class's planning and checksum logic runs
 * over those sources alone.
 */
package io.milerix.awb.planner.impl;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.dag.impl.DagImpl;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.planner.api.Planner;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.task.TaskNode;

public class RefreshSamplePlanner extends InteractivePlanner implements Planner<TaskNode> {

    @Override
    protected void initialSetup(JobContext jobContext, Pipeline pipeline) {
        super.initialSetup(jobContext, pipeline, originalDag -> {
            Dag<PipelineNode> sourceNodes = new DagImpl<>();
            // Start nodes of other types, such as custom sources, are left out.
            originalDag.getStartNodes().stream().filter(i -> i instanceof SourceNode).forEach(sourceNodes::addDisconnectedNode);
            return sourceNodes;
        });
    }
}
