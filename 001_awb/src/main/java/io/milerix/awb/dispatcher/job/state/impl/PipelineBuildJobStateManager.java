/*
 * Maps a pipeline build job onto the job configuration and drives its lifecycle hooks. init copies
 * the pipeline id, name, model, parameters and engine from the job entity and its pipeline record
 * into the inherited jobConf. validateJob rebuilds the pipeline DAG from that conf and runs the
 * inherited validator. updateState turns the dispatcher status into a build state for the
 * pipeline, and sendNotification reports success or failure. init must run before the other
 * methods, because each of them reads values it stores in jobConf.
 */
package io.milerix.awb.dispatcher.job.state.impl;

import com.google.common.base.Preconditions;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.state.JobState;
import io.milerix.awb.driver.state.PipelineStateManager;
import io.milerix.awb.notification.EventMessage;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.impl.dto.pipelines.PipelineModelEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityJobType;

public class PipelineBuildJobStateManager extends BaseJobStateManager {

    public PipelineBuildJobStateManager(JobConf jobConf) {
        super(jobConf);
    }

    @Override
    protected void init(JobEntity jobEntity) {
        super.init(jobEntity);
        jobConf.setPipelineId(jobEntity.getEntityId());
        // The job entity's id is the pipeline id, so the stored pipeline record supplies the name
        // that later appears in notification messages.
        PipelineModelEntity pipelineModelEntity = MetadataAccessFactory.getPipeline().getOne(jobEntity.getEntityId());
        jobConf.setPipelineName(pipelineModelEntity.getName());
        // The cast assumes a pipeline build job carries PipelineParams; any other params type
        // fails here with ClassCastException.
        PipelineParams params = (PipelineParams) jobEntity.getParams();
        jobConf.setPipelineModel(params.getModel());
        jobConf.setPipelineParameters(Util.toMap(params.getPipelineParameters()));
        jobConf.setMlEngine(params.getMlEngine());
    }

    @Override
    public void validateJob() {
        JobContext jobContext = new JobContext(jobConf);
        // Validation mode covers only the checks below; each check throws on failure, so the flag
        // is reset to false only when all of them pass.
        jobContext.setValidationMode(true);
        // These steps repeat PipelineBaseJobDriver.prepare on a fresh context built from the same
        // conf, so the same DAG, parameter and reference checks run here as in the driver.
        Preconditions.checkNotNull(jobContext.getPipelineModel(), "Pipeline model can not be null");
        Dag<PipelineNode> pipelineDag = jobContext.getPipelineNodeDag();
        Preconditions.checkNotNull(pipelineDag, "Pipeline dag can not be null");
        AwbUtil.validatePipelineParameters(jobContext, pipelineDag);
        AwbUtil.loadControlRecord(jobContext);
        PipelineUtil.resolvePipelineNodeReferences(jobContext, pipelineDag);
        jobValidator.validateJob(jobContext);
        jobContext.setValidationMode(false);
    }

    @Override
    public void updateState(JobStatus jobStatus) {
        super.updateState(jobStatus);
        JobState jobState;
        // Every state other than SUCCEEDED, not only failures, maps to BUILD_EXECUTION_FAILURE.
        if (jobStatus.state == JobStatus.JobState.SUCCEEDED) {
            jobState = JobState.BUILD_SUCCESS;
        } else {
            jobState = JobState.BUILD_EXECUTION_FAILURE;
        }
        PipelineStateManager pipelineStateManager = new PipelineStateManager(new JobContext(jobConf));
        pipelineStateManager.updateGovernorState(jobState);
    }

    @Override
    public void sendNotification(JobStatus jobStatus) {
        // On success the event message is sent before publishing; on failure the event is
        // published before the message is sent.
        if (JobStatus.JobState.SUCCEEDED == jobStatus.state) {
            sendNotification(EventMessage.AWB_PIPELINE_BUILD_SUCCESS);
            publishNotificationEvent(io.milerix.platform.notification.common.model.JobStatus.SUCCESS, EntityJobType.pipeline_build, String.format("Pipeline '%s' successfully built.\n", jobConf.getPipelineName()));
        } else {
            publishNotificationEvent(io.milerix.platform.notification.common.model.JobStatus.FAILED, EntityJobType.pipeline_build, String.format("Pipeline '%s' failed to build.", jobConf.getPipelineName()));
            sendNotification(EventMessage.AWB_PIPELINE_BUILD_FAILED);
        }
    }
}
