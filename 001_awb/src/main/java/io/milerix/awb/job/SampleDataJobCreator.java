/*
 * Builds and saves a follow-up sample-generation job for a pipeline run from a JobContext.
 * createJob requires at least one end-node target, then loads every table entity registered under
 * the pipeline id. It keeps the tables whose configuration names both a schema and a table, and
 * saves a new pending GENERATE_SAMPLE job with those tables, the batch engine and the cluster
 * template. Connection, creator, build number and entity configs come from the current pipeline
 * job, and a note is added to that job's summary. Nothing is saved when sampling is disabled, when
 * there are no targets, or when no table qualifies.
 */
package io.milerix.awb.job;

import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;
import io.milerix.metadata.impl.dto.job.params.BuildJobType;
import io.milerix.metadata.impl.dto.job.params.SampleJobParams;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.Configuration;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleDataJobCreator implements JobCreator {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    private JobContext jobContext;

    public SampleDataJobCreator(JobContext jobContext){
        this.jobContext = jobContext;
    }

    @Override
    public void createJob(){
        String jobId = jobContext.getJobId();
        String pipelineId = jobContext.getPipelineId();
        Pipeline pipeline = jobContext.getPipelineModel();
        // The context values are read before this check, but nothing is built or saved when
        // sampling is disabled.
        if(JobConf.getInstance().isSampleJobDisabled()) {
            return;
        }

        // Target nodes only gate the job here; the tables themselves are loaded by pipeline id
        // below.
        List<TargetNode> targetNodes = pipeline.getEndNodesTargets(TargetNode.class);
        if(targetNodes.isEmpty()){
            LOGGER.warn("Skipping pipeline tables sampling job");
            return;
        }

        List<PipelineTableEntity> pipelineTables = AwbMetastoreUtil.getPipelineTables(pipelineId);
        List<PipelineTableEntity> tableEntities = Lists.newArrayList();

        for(PipelineTableEntity tableObj: pipelineTables){
            Configuration tableConf = tableObj.getConfiguration();
            // A table qualifies only if its configuration is a TableEntityConfiguration with both
            // schema and table name set; other configuration types are dropped.
            if(tableConf instanceof TableEntityConfiguration && ((TableEntityConfiguration)tableConf).getSchemaName()!=null && ((TableEntityConfiguration)tableConf).getTableName()!=null){
                tableEntities.add(tableObj);
            }
        }
        if(tableEntities.size() == 0){
            return;
        }

        JobEntity pipelineJobObj =  AwbMetastoreUtil.loadJob(jobId);
        JobEntity jobObj = new JobEntity();
        jobObj.setJobType(BuildJobType.GENERATE_SAMPLE.toString());
        jobObj.setEntityId(pipelineId);
        jobObj.setEntityType("pipeline");
        jobObj.setDbfsHost(pipelineJobObj.getDbfsHost());
        jobObj.setDbfsToken(pipelineJobObj.getDbfsToken());
        jobObj.setStatus("pending");
        jobObj.setCreatedAt(new Date());
        jobObj.setCreatedBy(pipelineJobObj.getCreatedBy());
        jobObj.setDelegation_token(jobContext.getDelegationToken());
        // Uses the next build number, so pipeline build 7 gives sampling job 8.
        jobObj.setBuildNumber(pipelineJobObj.getBuildNumber() + 1);
        SampleJobParams params = new SampleJobParams();
        LOGGER.info("tables array to be added to params for sampling job {}", tableEntities);
        params.setTables(tableEntities);
        // Stored as the engine's string form, or as null when the context has no batch engine.
        params.setBatchEngine(jobContext.getBatchEngine() == null ? null : jobContext.getBatchEngine().toString());
        LOGGER.info("batch_engine for sampling job: {}", jobContext.getBatchEngine());
        List<KVPair> entityConfigs= pipelineJobObj.getParams().getEntityConfigs();
        LOGGER.info("Entity Config List for sampling job: {}", entityConfigs);
        params.setEntityConfigs(entityConfigs);
        params.setClusterTemplate(pipelineJobObj.getParams().getClusterTemplate());
        jobObj.setParams(params);
        // save returns the id of the stored job, which is logged for tracing.
        String jobObjectId = MetadataAccessFactory.getJob().save(jobObj);
        LOGGER.info("Job Id for Sampling Job {}", jobObjectId);
        ProgressUtil.addToJobSummary(jobId,JobType.AWB_BATCH.name(),"Added pipeline targets sampling job");

    }

}
