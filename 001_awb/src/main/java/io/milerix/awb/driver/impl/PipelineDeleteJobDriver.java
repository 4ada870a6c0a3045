/*
 * Deletes a pipeline's data and, depending on a flag, its metadata. Prepare reads the
 * purge-metadata flag from the job's delete parameters and the HDFS cleanup flag from the job
 * configuration. Execute then drops each node's interactive intermediate table and removes the
 * pipeline's target tables, their storage locations and its analytics models. Last, it removes the
 * pipeline metadata when purging is on. Progress goes to the job summary, and failures are logged,
 * recorded and rethrown.
 */
package io.milerix.awb.driver.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.BaseJobDriver;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.exceptions.ExecutionSessionException;
import io.milerix.awb.session.ExecutionEngineSessionFactory;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.analytics_model.AnalyticsModelEntity;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.DeleteEntityParams;
import io.milerix.metadata.impl.dto.pipeline_properties.PipelineProperties;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityJobType;

import java.util.List;

public class PipelineDeleteJobDriver extends BaseJobDriver {

    /**
     * These defaults do not survive a run, because prepare overwrites both flags from the job
     * parameters and configuration.
     */
    private Boolean purgeMetaData = true;
    private Boolean purgeHDFSData = true;
    /**
     * Set in prepare and read by every step of execute; they hide the base driver's fields of the
     * same name.
     */
    private String jobId;
    private String pipelineId;

    @Override
    public void prepare(JobContext jobContext) {
        super.prepare(jobContext);
        this.jobId = jobContext.getJobId();
        this.pipelineId = jobContext.getPipelineId();
        JobEntity  jobEntity = AwbMetastoreUtil.getJobEntity(this.jobId);
        // The cast expects the job to carry DeleteEntityParams; any other params type fails with
        // ClassCastException during prepare.
        DeleteEntityParams deleteEntityParams  = (DeleteEntityParams)jobEntity.getParams();
        this.purgeMetaData = deleteEntityParams.getPurgeMetaData();
        this.purgeHDFSData = jobConf.getTargetHDFSLocationCleanup();
    }

    @Override
    public void execute(JobContext jobContext) {

        try {
            cleanupInteractiveData(jobContext);
            cleanupPipelineTargetsData(jobContext, purgeMetaData, purgeHDFSData);
            // Metadata removal comes last, after the steps that look up tables and models by
            // pipeline id.
            cleanupPipelineMetaData(pipelineId, jobId, purgeMetaData);
            // The success entry uses the delete_entity job type, while the failure entry uses the
            // type from the job configuration.
            ProgressUtil.addToJobSummary(jobId, EntityJobType.delete_entity.name(), "Pipeline delete completed");
        } catch (Exception e) {
            LOGGER.error("Error during pipeline delete\n {}", Throwables.getStackTraceAsString(e));
            ProgressUtil.addToJobSummary(jobId, jobContext.getJobConf().getEntityJobType(),"Failed during pipeline delete : "+e.getMessage());
            Throwables.propagate(e);
        } finally {
            cleanup(jobContext);
        }
    }

    private void cleanupInteractiveData(JobContext jobContext) throws ExecutionSessionException {
        LOGGER.debug("Cleaning up interactive data for the pipeline id {}", pipelineId);
        PipelineProperties properties =  AwbMetastoreUtil.getNodeProperties(pipelineId);
        // When no node properties are stored for the pipeline, there are no interactive tables to
        // drop.
        if (properties == null) {
            LOGGER.info("No interactive data to clean!");
            return;
        }
        LOGGER.info("Dropping interactive tables of {} nodes" , properties.getNodeProperties().size());
        List<String> dropStatements = Lists.newArrayList();
        properties.getNodeProperties().forEach((nodeId, nodeProperties) -> {
            String schemaName = JobConf.getInstance().getAWBWorkspaceSchema();
            String tableName = PipelineUtil.getInteractiveModeIntermediateTableName(pipelineId, nodeId);
            LOGGER.info("Adding dropping stmt for hive table {}.{}", schemaName, tableName);
            // Adds one statement per node; for example, schema ws and table t give DROP TABLE IF
            // EXISTS `ws`.`t` PURGE. The PURGE keyword is left out when the job uses a Databricks
            // JDBC session.
            dropStatements.add( String.format("DROP TABLE IF EXISTS `%s`.`%s` %s", schemaName, tableName,
                    jobContext.getJobConf().useDatabricksJDBCSession()?"":"PURGE") );
        });
        // All drops are collected first and sent in a single executeStatements call on the default
        // execution session.
        ExecutionEngineSessionFactory.getDefaultExecutionSession(jobContext).executeStatements(dropStatements);
    }

    private void cleanupPipelineTargetsData(JobContext jobContext, boolean purgeMetaData, boolean purgeHDFSData) {
        LOGGER.debug("Looking for pipeline targets for pipeline id {}", pipelineId);
        List<PipelineTableEntity> removeTargetNodes = AwbMetastoreUtil.getPipelineTablesList(pipelineId);
        AwbUtil.removePipelineTargets(jobContext, removeTargetNodes, purgeMetaData);
        // An empty whitelist means no location is exempt, so whether locations are deleted depends
        // only on purgeHDFSData.
        AwbUtil.removeTargetsLocation(removeTargetNodes, Sets.newHashSet(), purgeHDFSData);
        cleanupPipelineAnalyticsModel(pipelineId, purgeMetaData);
    }

    private void cleanupPipelineAnalyticsModel(String pipelineId, boolean purgeMetaData) {
        List<AnalyticsModelEntity> pipelineAnalyticsModelList =
                MetadataAccessFactory.getAnalyticsModel().get(pipelineId);
        AwbUtil.removePipelineAnalyticsModels(pipelineId, pipelineAnalyticsModelList, purgeMetaData);
    }

    private void cleanupPipelineMetaData(String pipelineId, String jobId, boolean purgeMetaData) {
        // Clean up all the pipeline metadata
        if (!purgeMetaData) {
            LOGGER.info("Not dropping metadata as purgeMetaData is off");
            return;
        }
        LOGGER.info("Dropping metadata data in pipeline collection for id {}", pipelineId);
        AwbMetastoreUtil.removePipelineMetadata(pipelineId, jobId);
    }

    /**
     * Execute rethrows on failure, so the final cleanup call here is reached only after a
     * successful delete.
     */
    public static void main(String args[]) {
        PipelineDeleteJobDriver deleteDriver = new PipelineDeleteJobDriver();
        JobConf jobConf = deleteDriver.getJobConf(args);
        JobContext jobContext = new JobContext(jobConf);
        deleteDriver.prepare(jobContext);
        deleteDriver.validate(jobContext);
        deleteDriver.execute(jobContext);
        deleteDriver.cleanup(jobContext);
    }

}
