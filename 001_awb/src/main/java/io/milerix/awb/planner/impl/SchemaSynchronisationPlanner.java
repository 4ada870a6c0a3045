/*
 * Builds a batch plan with one schema-synchronisation task for each end node of the pipeline that
 * is a target with a changed schema. For each such target, TaskNodeGenerator turns the target's
 * ancestors sub-DAG into a task, then wraps that task in a schema-sync task for the target.
 */
package io.milerix.awb.planner.impl;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.dag.impl.DagImpl;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.plan.impl.BatchPlan;
import io.milerix.awb.planner.api.Planner;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.translator.TaskNodeGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaSynchronisationPlanner implements Planner<TaskNode> {

    protected Logger LOGGER = LoggerFactory.getLogger(getClass());
    private Dag<PipelineNode> pipelineDag;

    @Override
    public Plan<TaskNode> createPlan(JobContext jobContext, Pipeline pipeline) {

        // The pipeline is converted only on the first call, and the result is kept in the field;
        // later calls on the same instance reuse this DAG whatever pipeline they pass.
        if (pipelineDag == null)
            pipelineDag =  PipelineUtil.convertToDag(pipeline);

        Dag<TaskNode> taskNodeDag =  new DagImpl<>();

        pipelineDag.getEndNodes().forEach(node -> {
            if(node instanceof TargetNode && ((TargetNode) node).getSchemaChanged()){
                Dag<PipelineNode> subDag = pipelineDag.getAncestorsDag(node);
                TaskNodeGenerator taskNodeGenerator = new TaskNodeGenerator(subDag, jobContext);
                TaskNode taskNode = taskNodeGenerator.generate();
                TaskNode taskForNode = taskNodeGenerator.getSchemaSyncTaskNode(jobContext, ((TargetNode)node) ,taskNode);
                // The sync tasks are added without edges, so the plan imposes no order between
                // them.
                taskNodeDag.addDisconnectedNode(taskForNode);
            }
        });

        // An empty plan is still returned when no target changed; the summary entry is written
        // only when at least one sync task exists.
        if(!taskNodeDag.getAllNodes().isEmpty())
            ProgressUtil.addToJobSummary(jobContext.getJobId(), JobType.AWB_BATCH.name(),"Additive Columns detected,building schema Synchronisation plan");
        return new BatchPlan<>(taskNodeDag);
    }
}
