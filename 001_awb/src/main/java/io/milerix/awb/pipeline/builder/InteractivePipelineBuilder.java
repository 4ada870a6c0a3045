/*
 * Runs an interactive build of a pipeline model and returns the result of one task, and separately
 * validates a model without running it. buildPipeline validates the model and has the planner
 * chosen by PlannerFactory create an interactive plan. It then executes the plan's task DAG on the
 * interactive pool and reads from the executor context the output of the first task carrying an
 * output key. The plan's validation errors are attached to that result.
 */
package io.milerix.awb.pipeline.builder;

import com.google.common.base.Throwables;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.executor.impl.DefaultTaskDagExecutorImpl;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.plan.impl.InteractivePlan;
import io.milerix.awb.planner.api.Planner;
import io.milerix.awb.planner.impl.PlannerFactory;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.executor.TaskOutput;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.TaskNodeGenerator;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractivePipelineBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(InteractivePipelineBuilder.class);

    @Nullable
    public ExecutionResult buildPipeline(JobContext jobContext) throws PipelineExecutionException {

        // Validation runs before the try block, so its exceptions reach the caller without the
        // error logging below.
        jobContext.getPipelineModel().validate();
        try {
            LOGGER.info("Trying to build interactive pipeline for pipeline id {} and node id {}", jobContext.getPipelineId(), jobContext.getViewNodeId());
            LOGGER.trace("Pipeline Spec:\n{}", jobContext.getPipelineModel());


            ExecutionResult output = null;

            //1. Creating Plan
            InteractivePlan<TaskNode> interactivePlan = getPipelineNodePlan (jobContext);

            //2. Execute the plan
            if(interactivePlan != null) {
                Dag<TaskNode> taskDag = interactivePlan.getTaskDag();
                List<TaskNode> tasks = taskDag.getAllNodes();


                LOGGER.info("Executing the interactive pipeline build tasks");
                int numThreads = JobConf.getInstance().getInteractiveExecPoolSize();
                DefaultTaskDagExecutorImpl taskDagExecutor = new DefaultTaskDagExecutorImpl(jobContext, numThreads);
                TaskExecutorContext executorContext = taskDagExecutor.execute(taskDag);

                // Only the first task, in getAllNodes order, with a non-null output key is read,
                // and its output is cast to ExecutionResult. A plan that is null or has no keyed
                // task makes the method return null.
                for (TaskNode task : tasks) {
                    String outputKey = task.getOutputKey();
                    LOGGER.trace("Processing task: {} with output key: {}", task, outputKey);
                    if (outputKey != null) {
                        LOGGER.trace("Looking for output key {}", outputKey);
                        TaskOutput taskOutput = executorContext.get(outputKey);
                        output = (ExecutionResult) taskOutput;
                        break;
                    }
                }
            }

            if(output != null){
                //add the errors
                output.setExecutionErrors(interactivePlan.getValidationErrors());
            } else {
                LOGGER.info("No output produced!");
            }
            return output;
        } catch (Exception e) {
            LOGGER.error("Error while trying to build pipeline for node id {}", jobContext.getViewNodeId());
            LOGGER.trace("Exception : {}", Throwables.getStackTraceAsString(e));
            // Guava's propagate rethrows unchecked exceptions as they are and wraps checked ones
            // in RuntimeException, so it always throws.
            Throwables.propagate(e);
        }

        // Java requires every path to return or throw; since propagate always throws, this line is
        // never reached.
        throw new UnsupportedOperationException("Unreachable code");
    }

    private InteractivePlan<TaskNode> getPipelineNodePlan(JobContext jobContext) {
        LOGGER.info("Creating interactive pipeline build plan");
        // Create a plan for the pipeline spec
        // Validation of the spec happens during plan creation
        Planner planner = PlannerFactory.getPlanner(jobContext);
        // The cast assumes the factory returns an InteractivePlan for this context; any other plan
        // type throws ClassCastException.
        return (InteractivePlan<TaskNode>) planner.createPlan(jobContext, jobContext.getPipelineModel());
    }

    /**
     * A model with no nodes returns at once. Otherwise the model is converted to a DAG, its
     * parameters are checked, the control record is loaded into the context, and the DAG is
     * validated by TaskNodeGenerator, in that order.
     */
    public void validatePipeline(JobContext jobContext) throws PipelineExecutionException {
        if(jobContext.getPipelineModel().getNodes().size() == 0) {
            LOGGER.info("pipeline empty");
            return;
        }
        LOGGER.info("Validating pipeline");
        Dag<PipelineNode> originalDag = PipelineUtil.convertToDag(jobContext.getPipelineModel());
        AwbUtil.validatePipelineParameters(jobContext,originalDag);
        AwbUtil.loadControlRecord(jobContext);
        new TaskNodeGenerator(originalDag,jobContext).validateDag();
        return;
    }
}
