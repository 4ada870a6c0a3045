/*
 * Builds and saves a follow-up cache-generation job for a pipeline run, using settings from a
 * JobContext. createJob reads the pipeline's end-node targets and loads their table entities from
 * the metastore. It keeps the tables whose cache properties are enabled and saves a new pending
 * JOB_GENERATE_CACHE job, copying connection, creator and entity-config values from the current
 * pipeline job. It returns without saving anything when cache jobs are disabled, when there are no
 * target nodes, or when no table has caching enabled.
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
import io.milerix.metadata.impl.dto.job.JobEntityType;
import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.impl.dto.job.params.SampleJobParams;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.CacheProperties;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheJobCreator implements JobCreator{

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * Context of the running pipeline job, which supplies the job id, pipeline id, model and
     * delegation token.
     */
    private JobContext jobContext;

    public CacheJobCreator(JobContext jobContext){
        this.jobContext = jobContext;
    }

    @Override
    public void createJob(){
        // Checked first, so a disabled config skips even reading the pipeline model.
        if(JobConf.getInstance().isCacheJobDisabled()){
            return;
        }
        String jobId = jobContext.getJobId();
        String pipelineId = jobContext.getPipelineId();
        Pipeline pipeline = jobContext.getPipelineModel();
        List<TargetNode> targetNodes = pipeline.getEndNodesTargets(TargetNode.class);
        if(targetNodes.isEmpty()){
            LOGGER.debug("Caching: No Target Nodes Found in pipeline");
            return;
        }
        // Tables are loaded from the target nodes themselves, not by pipeline id as the sampling
        // creator does.
        List<PipelineTableEntity> pipelineTables = AwbMetastoreUtil.loadTables(targetNodes);
        List<PipelineTableEntity> tableList = Lists.newArrayList();
        for(PipelineTableEntity targetTableObj: pipelineTables){
            if(targetTableObj.getCacheProperties() != null ){
                CacheProperties cachePropertiesObj = targetTableObj.getCacheProperties();
                if(cachePropertiesObj != null && cachePropertiesObj.isCacheEnabled()){
                    tableList.add(targetTableObj);
                }
            }
        }

        if(tableList.size() == 0){
            return;
        }

        // The current pipeline job record supplies the host, token, creator, build number and
        // entity configs copied into the new job.
        JobEntity pipelineJobObj = AwbMetastoreUtil.loadJob(jobId);
        JobEntity jobObj = new JobEntity();
        jobObj.setJobType(JobEntityType.JOB_GENERATE_CACHE.toString());
        jobObj.setDbfsHost(pipelineJobObj.getDbfsHost());
        jobObj.setDbfsToken(pipelineJobObj.getDbfsToken());
        jobObj.setEntityId(pipelineId);
        jobObj.setEntityType("pipeline");
        jobObj.setStatus("pending");
        jobObj.setCreatedAt(new Date());
        jobObj.setCreatedBy(pipelineJobObj.getCreatedBy());
        jobObj.setDelegation_token(jobContext.getDelegationToken());
        // The new job takes the next build number, so a pipeline job with build 7 yields a cache
        // job numbered 8.
        jobObj.setBuildNumber(pipelineJobObj.getBuildNumber() + 1);
        SampleJobParams params = new SampleJobParams();
        LOGGER.info("tablelist array to be added to params for sampling job {}", tableList);
        params.setTables(tableList);
        // Assumes the pipeline job's params are PipelineParams; any other params type makes this
        // cast throw ClassCastException.
        List<KVPair> entityConfigs = ((PipelineParams)pipelineJobObj.getParams()).getEntityConfigs();
        LOGGER.info("Entity Config List for cache job: {}", entityConfigs);
        params.setEntityConfigs(entityConfigs);
        jobObj.setParams(params);
        MetadataAccessFactory.getJob().save(jobObj);
        ProgressUtil.addToJobSummary(jobId,JobType.AWB_BATCH.name(),"Added pipeline targets sampling job");
    }
}
