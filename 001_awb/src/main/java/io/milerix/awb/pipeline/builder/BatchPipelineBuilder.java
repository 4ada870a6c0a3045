/*
 * Builds a batch pipeline by planning the job's pipeline model into a task DAG and running that
 * DAG on a thread pool. Progress is reported in two parts: the validation percentage once the plan
 * exists, then the remaining share handed to the executor. Any failure is logged with its stack
 * trace and passed to IWRunTimeException.propagate with the code BATCH_PIPELINE_BUILD_ERROR.
 */
package io.milerix.awb.pipeline.builder;

import com.google.common.base.Throwables;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.executor.impl.DefaultTaskDagExecutorImpl;
import io.milerix.awb.planner.impl.BatchPlanner;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.config.AwbUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchPipelineBuilder {

    public static final Logger LOGGER = LoggerFactory.getLogger(BatchPipelineBuilder.class);

    public void buildPipeline(JobContext jobContext){
        try {
            LOGGER.info("Trying to build batch pipeline for id {}", jobContext.getPipelineId());
            ProgressUtil.addToJobSummary(jobContext.getJobId(), JobType.AWB_BATCH.name(), "Creating batch pipeline build plan");
            LOGGER.info("Creating batch pipeline build plan");
            BatchPlanner batchPlanner = new BatchPlanner();
            Plan<TaskNode> batchPlan = batchPlanner.createPlan(jobContext, jobContext.getPipelineModel());

            // create the dag for the plan
            // pass the dag to executor
            Dag<TaskNode> taskNodeDag = batchPlan.getTaskDag();
            ProgressUtil.updateProgress(jobContext.getJobId(), JobConf.getInstance().getValidationProgressPercent());

            // The batch pool size comes from the shared configuration, not from the job context.
            int numThreads = JobConf.getInstance().getBatchExecPoolSize();
            // The executor gets the share left after validation. For example, a validation percent
            // of 20 leaves 80 for the build tasks, so the two together reach 100.
            int progressPercent = 100 - JobConf.getInstance().getValidationProgressPercent();

            LOGGER.info("Executing the batch pipeline build tasks");
            ProgressUtil.addToJobSummary(jobContext.getJobId(), JobType.AWB_BATCH.name(), "Executing batch pipeline build plan");
            DefaultTaskDagExecutorImpl taskDagExecutor = new DefaultTaskDagExecutorImpl(jobContext, numThreads, progressPercent);
            taskDagExecutor.execute(taskNodeDag);

        } catch (Exception e) {
            LOGGER.error("Error while trying to build pipeline : {}",Throwables.getStackTraceAsString(e));
            LOGGER.error("Exception {}", AwbUtil.getErrorMessage(e));
            IWRunTimeException.propagate(e,"BATCH_PIPELINE_BUILD_ERROR");
        }
    }

}
