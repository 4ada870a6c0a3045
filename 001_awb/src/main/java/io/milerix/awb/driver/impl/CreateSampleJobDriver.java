/*
 * Creates samples for a list of pipeline or source tables taken from a job's parameters. Execute
 * loads the job entity, checks that its parameters name at least one table, and passes them to
 * createSamples. That method turns each table into an independent task in a DAG and runs the DAG
 * on an executor given the configured sampling thread count. Each task builds a sample handler for
 * one table id and type. Progress goes to the job summary, and any failure is logged and rethrown.
 */
package io.milerix.awb.driver.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.dag.impl.DagImpl;
import io.milerix.awb.driver.BaseJobDriver;
import io.milerix.awb.executor.impl.DefaultTaskDagExecutorImpl;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.sampling.handler.CreateSampleHandler;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.task.impl.RunnableTaskNode;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.logger.AwbLogger;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.SampleJobParams;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.platform.common.core.EntityType;

import java.util.List;

public class CreateSampleJobDriver  extends BaseJobDriver {

    @Override
    public void prepare(JobContext jobContext) {
        super.prepare(jobContext);
        // Narrows the entity job type to two values: "pipeline" when the configured type matches
        // it ignoring case (so "PIPELINE" becomes "pipeline"), and "source" for anything else,
        // including null.
        entityJobType = EntityType.pipeline.name().equalsIgnoreCase(entityJobType)?
                EntityType.pipeline.name() : EntityType.source.name();
    }

    @Override
    public void execute(JobContext jobContext) {
        JobEntity  jobEntity = AwbMetastoreUtil.getJobEntity(jobId);
        // This check sits outside the try, so a missing job fails without a failure entry in the
        // job summary.
        Preconditions.checkNotNull(jobEntity, String.format("Unable to load job for id %s ", jobId));
        List<String> sampleTableList = Lists.newArrayList();
        try {
            ProgressUtil.addToJobSummary(jobId, entityJobType, "Starting Sampling of supplied tables");
            // The cast is inside the try, so a job whose params are not SampleJobParams fails with
            // a ClassCastException and is reported as a sampling failure.
            SampleJobParams params = (SampleJobParams) jobEntity.getParams();
            LOGGER.debug("Job params {}", jobEntity.getParams());
            // A null or empty table list fails with IllegalStateException before any task is
            // created.
            Preconditions.checkState(params.getTables() != null && params.getTables().size() > 0,
                    "tables is mandatory parameter");
            List<PipelineTableEntity> tableEntityList = params.getTables();

            LOGGER.debug("Pipeline execution engine: {}", jobContext.getBatchEngine());
            createSamples(tableEntityList);
            // Runs only after every sampling task has finished, resolving each table id to its
            // Hive table name.
            tableEntityList.forEach(tableEntity -> {
                String tableId = tableEntity.getId();
                String tableName = AwbMetastoreUtil.getHiveTableNameForTable(tableId);
                sampleTableList.add(tableName);
            });
            ProgressUtil.addToJobSummary(jobId, entityJobType, "Sampling of supplied tables completed successfully");
        } catch (Exception e) {
            LOGGER.error("Error during creating sample {}", Throwables.getStackTraceAsString(e));
            ProgressUtil.addToJobSummary(jobId, entityJobType, "Failed during table sampling");
            Throwables.propagate(e);
        } finally {
           // Clears the logging context on the calling thread whether sampling succeeded or
           // failed.
           AwbLogger.unsetIWMDC();
        }
    }

    private void createSamples(List<PipelineTableEntity> tableEntityList) {
        try {
            // Each table becomes a node with no edges, so no sampling task depends on another; the
            // thread count for the executor comes from the job configuration.
            Dag<TaskNode> taskNodeDag = new DagImpl<>();
            int numThreads =  JobConf.getInstance().getNumSamplingThreads();
            tableEntityList.forEach(tableEntity -> {
                String tableId = tableEntity.getId();
                // Id and type are checked while the DAG is being built, so one table missing
                // either fails the whole job with a NullPointerException before any sample is
                // created.
                Preconditions.checkNotNull(tableId,"table id is missing in one of the members in the list in params");
                String tableType = tableEntity.getParentEntityType();
                Preconditions.checkNotNull(tableType,"table type is missing in one of the members in the list in params");
                taskNodeDag.addDisconnectedNode(new RunnableTaskNode(() -> {
                    try {
                        // The logging context is set inside each task and cleared in its finally,
                        // so it is removed even when sampling throws.
                        AwbLogger.setIWMDC(jobContext);
                        CreateSampleHandler handler = new CreateSampleHandler(jobContext, tableId, tableType);
                        handler.createSampleTable();
                    } finally {
                        AwbLogger.unsetIWMDC();
                    }
                }));
            });

            DefaultTaskDagExecutorImpl dagExecutor =
                    new DefaultTaskDagExecutorImpl(jobContext, numThreads);
            dagExecutor.execute(taskNodeDag);
        } catch (Exception ex) {
            LOGGER.error("Error during trying to add sampling jobs", ex);
            // Rethrown after logging, so execute's catch also logs the error and records the
            // failure in the job summary.
            Throwables.propagate(ex);
        }
    }

    public static void main(String args[] ) {
        CreateSampleJobDriver sampleJobDriver = new CreateSampleJobDriver();
        JobConf jobConf = sampleJobDriver.getJobConf(args);
        JobContext jobContext = new JobContext(jobConf);
        sampleJobDriver.prepare(jobContext);
        sampleJobDriver.validate(jobContext);
        sampleJobDriver.execute(jobContext);
        sampleJobDriver.cleanup(jobContext);
    }

}
