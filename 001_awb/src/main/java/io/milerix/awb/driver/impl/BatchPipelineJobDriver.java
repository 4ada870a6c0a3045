/*
 * Runs a batch pipeline build as a standalone job, with main reading the job configuration and
 * then calling prepare, validate, execute and cleanup in that order. Execute imports the
 * pipeline's target metadata, builds the pipeline, removes target tables and analytics models that
 * the rebuilt pipeline no longer ends in, writes a control-table record and creates a cache job.
 * Any failure is logged to the job summary, written as a failed control record and rethrown. The
 * jobId, entityJobType, pipeline and pipelineId values used here are not declared in this class;
 * they come from the base driver.
 */
package io.milerix.awb.driver.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.PipelineBaseJobDriver;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.job.IWJobType;
import io.milerix.awb.job.JobCreatorFactory;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.builder.BatchPipelineBuilder;
import io.milerix.awb.pipeline.builder.MetadataImportBuilder;
import io.milerix.awb.pipeline.dto.AnalyticsModelExportNode;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.analytics_model.AnalyticsModelEntity;
import io.milerix.metadata.impl.dto.control_table.ControlTableEntity;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BatchPipelineJobDriver extends PipelineBaseJobDriver {

    @Override
    public void prepare(JobContext jobContext) {
        super.prepare(jobContext);
        AwbUtil.printManifestFile();
    }

    @Override
    public void execute(JobContext jobContext) {
        try {
            // Metadata import runs first, so if it throws, nothing is built and the catch block
            // records the failure.
            updatePipelineTargetsMetaData(jobContext);
            ProgressUtil.addToJobSummary(jobId, entityJobType, "Starting Pipeline Batch Build");
            BatchPipelineBuilder pipelineBuilder = new BatchPipelineBuilder();
            pipelineBuilder.buildPipeline(jobContext);
            // Stale cleanup runs after the build and works from the end-node targets of the
            // pipeline field; the success control record below reads source watermarks from that
            // same pipeline.
            cleanUpStaleTargetTables(jobContext, pipeline);
            cleanUpStaleAnalyticsModels(pipelineId, pipeline);
            addToControlTable(jobContext, pipeline, null);
            ProgressUtil.addToJobSummary(jobId,entityJobType,"Pipeline batch build completed");
            // The cache job is created only after the build, both cleanups and the success control
            // record have completed without throwing.
            JobCreatorFactory.getJobCreator(jobContext, IWJobType.CACHE).createJob();
            this.cleanup(jobContext);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Exception {}", AwbUtil.getErrorMessage(e));
            ProgressUtil.addToJobSummary(jobId,entityJobType,"Failed during pipeline batch build : "+e.getMessage());
            // Passing a null pipeline works here because a non-null error sends the control record
            // down the failure branch, which never reads the pipeline.
            addToControlTable(jobContext, null, e);
            // An IWRunTimeException is rethrown as it is, and anything else is wrapped under the
            // BATCH_PIPELINE_BUILD_ERROR key with the original as cause; Throwables.propagate
            // rethrows unchecked throwables unchanged and wraps checked ones in RuntimeException.
            Throwables.propagate(e instanceof IWRunTimeException ? e :
                    new IWRunTimeException("{BATCH_PIPELINE_BUILD_ERROR}", e));
        } finally {
            this.cleanup(jobContext);
        }
    }

    @Override
    public void cleanup(JobContext jobContext) {
        super.cleanup(jobContext);
        // Base cleanup runs first, then the session for the job's configured batch engine is shut
        // down.
        BaseHandler  handler = ExecutionHandler.getInstance().getHandler(jobContext.getBatchEngine());
        handler.getSession(jobContext).shutdownSession();
    }

    private void updatePipelineTargetsMetaData(JobContext jobContext) {
        String jobId = jobContext.getJobId();
        String entityJobType = jobContext.getJobConf().getEntityJobType();
        ProgressUtil.addToJobSummary(jobId,entityJobType,"Starting Pipeline metadata Import Build");
        ProgressUtil.addToJobSummary(jobId,entityJobType,"Updating Pipeline Metadata");
        MetadataImportBuilder metadataImportBuilder = new MetadataImportBuilder();
        metadataImportBuilder.importMetadata(jobContext);
    }

    /**
     * Removes older target tables which are not part of the new DAG
     */
    private void cleanUpStaleTargetTables(JobContext jobContext, Pipeline pipeline) {
        List<PipelineNode> targetNodes = pipeline.getEndNodesTargets();
        // If the pipeline has no end-node targets, the method returns before querying the
        // metastore, so no tables or locations are removed.
        if (targetNodes.isEmpty()) {
            LOGGER.warn("Empty Target List, Skipping stale tables clean up");
            return;
        }
        List<PipelineTableEntity> removePipelineTableList = Lists.newArrayList();
        Set<String> whiteListHDFSLocation = Sets.newHashSet();
        // Both collections are filled in place: the target tables to remove, and the HDFS
        // locations to leave untouched when their data is deleted.
        AwbMetastoreUtil.getStalePipelineTargetDetails(jobContext.getPipelineId(),pipeline, removePipelineTableList, whiteListHDFSLocation);
        LOGGER.info("Skipping HDFS Locations {}", whiteListHDFSLocation);
        AwbUtil.removePipelineTargets(jobContext, removePipelineTableList, true);
        // Location removal gets the whitelist and the configured target HDFS cleanup flag, so
        // whether storage is deleted follows configuration rather than the metadata removal above.
        AwbUtil.removeTargetsLocation(removePipelineTableList, whiteListHDFSLocation, JobConf.getInstance().getTargetHDFSLocationCleanup());
    }

    /**
     * Collects the ids of end nodes that export analytics models and passes them to the metastore,
     * which fills the list of stale models for this pipeline; those are then removed with the
     * purge flag on. Unlike the target cleanup, there is no empty check, so an empty id list is
     * still passed on.
     */
    private void cleanUpStaleAnalyticsModels(String pipelineId, Pipeline pipeline) {
        List<AnalyticsModelEntity> removeAnalyticsModelNodes = Lists.newArrayList();
        List<PipelineNode> analyticsModelNodes =  pipeline.getEndNodesTargets(AnalyticsModelExportNode.class);
        List<String> analyticsModelNodeIds = analyticsModelNodes.stream().map(i->i.getId()).collect(Collectors.toList());
        AwbMetastoreUtil.getPipelineStaleAnalyticsModels(pipelineId, analyticsModelNodeIds, removeAnalyticsModelNodes);
        AwbUtil.removePipelineAnalyticsModels(pipelineId, removeAnalyticsModelNodes, true);
    }


    /**
     * Writes one control record per run, and success is derived purely from error being null.
     * Checkpoints from the audit context are set only outside validation mode and are then
     * replaced by an empty map on success, so only failed runs keep them. On success the
     * watermarks map each SourceNode id to its watermark, for example sources s1 and s2 give {s1:
     * w1, s2: w2}. On failure the full stack trace becomes the failure reason.
     */
    private void addToControlTable(JobContext jobContext, Pipeline pipeline, Throwable error) {
        ControlTableEntity controlTableEntity = new ControlTableEntity();
        controlTableEntity.setSuccess(error == null);
        controlTableEntity.setStartDate(jobContext.getJobStartTime());
        controlTableEntity.setEndDate(new Date());
        controlTableEntity.setJobId(jobContext.getJobId());
        if(!jobContext.isValidationMode()) {
            controlTableEntity.setCheckpoints(jobContext.getAuditControlContext().getCheckpointProperties());
        }
        if(controlTableEntity.getSuccess()) {
            controlTableEntity.setWatermarks(pipeline.getNodes().values().stream().
                    filter(i -> i instanceof SourceNode).collect(Collectors.toMap(PipelineNode::getId, i -> ((SourceNode) i).getWatermark())));
            controlTableEntity.setCheckpoints(Maps.newHashMap());
        } else {
            controlTableEntity.setFailureReason(Throwables.getStackTraceAsString(error));
        }
        controlTableEntity.setJobType(jobContext.getJobConf().getAwbJobType());
        controlTableEntity.setPipelineId(jobContext.getPipelineId());
        // The DAG checksum from the audit context is stored on every record, success or failure.
        controlTableEntity.setPipelineDagChecksum(jobContext.getAuditControlContext().getPipelineDagChecksum());
        LOGGER.debug("Adding control table record {} ", controlTableEntity);
        AwbMetastoreUtil.addControlRecord(controlTableEntity);
    }

    /**
     * Execute rethrows on failure, so the final cleanup call here is reached only after a
     * successful build.
     */
    public static void main(String[] args) {
        BatchPipelineJobDriver batchPipelineJobDriver = new BatchPipelineJobDriver();
        JobConf jobConf = batchPipelineJobDriver.getJobConf(args);
        JobContext jobContext = new JobContext(jobConf);
        batchPipelineJobDriver.prepare(jobContext);
        batchPipelineJobDriver.validate(jobContext);
        batchPipelineJobDriver.execute(jobContext);
        batchPipelineJobDriver.cleanup(jobContext);
    }
}
