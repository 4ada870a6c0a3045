/*
 * Plans an interactive run that shows one node: the sub dag is that node with all its ancestors,
 * and after the shared setup has built and validated it, sinks are injected for boundary nodes in
 * that sub dag.
 */
package io.milerix.awb.planner.impl;

import com.google.common.base.Preconditions;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.planner.api.Planner;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;

public class InteractiveViewPlanner extends InteractivePlanner implements Planner<TaskNode> {

    @Override
    public Plan<TaskNode> createPlan(JobContext jobContext, Pipeline pipeline) {
        return super.createPlan(jobContext, pipeline);
    }

    @Override
    protected void initialSetup(JobContext jobContext, Pipeline pipeline) {
        // checkNotNull fails when the view node id is not in the pipeline.
        PipelineNode viewingNode = pipeline.getNodes().get(jobContext.getViewNodeId());
        Preconditions.checkNotNull(viewingNode, "Unable to getOne node in pipeline " + jobContext.getViewNodeId());
        super.initialSetup(jobContext, pipeline, originalDag -> originalDag.getAncestorsDag(viewingNode));
        PipelineUtil.injectSinkForBoundaryNodes(viewingNode, this.subDag);
    }
}
