/*
 * State manager for pipeline metadata build jobs. It loads the pipeline's id, name, model and
 * parameters into JobConf and forces native dispatch. On completion it records both the generic
 * job status and a governor state, then publishes a metadata build event.
 */
package io.milerix.awb.dispatcher.job.state.impl;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.state.JobState;
import io.milerix.awb.driver.state.PipelineStateManager;
import io.milerix.awb.utils.Util;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.impl.dto.pipelines.PipelineModelEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityJobType;

public class MetaImportJobStateManager extends BaseJobStateManager {

    public MetaImportJobStateManager(JobConf jobConf) {
        super(jobConf);
    }

    @Override
    protected void init(JobEntity jobEntity) {
        // Runs after base setup, so the NATIVE_JOB type set below replaces whatever
        // setDispatcherConf chose. The engine written here comes after the dispatcher and executor
        // configs were already derived.
        super.init(jobEntity);
        jobConf.setPipelineId(jobEntity.getEntityId());
        PipelineModelEntity pipelineModelEntity = MetadataAccessFactory.getPipeline().getOne(jobEntity.getEntityId());
        jobConf.setPipelineName(pipelineModelEntity.getName());
        // Params must be PipelineParams, or the cast fails.
        PipelineParams pipelineParams = (PipelineParams) jobEntity.getParams();
        String executionEngine = jobEntity.getParams().getBatchEngine();
        jobConf.setExecutionEngine(executionEngine);
        jobConf.setPipelineModel(pipelineParams.getModel());
        jobConf.setJobDispatcherType(JobDispatcherType.NATIVE_JOB.value);
        jobConf.setPipelineParameters(Util.toMap(pipelineParams.getPipelineParameters()));
    }

    @Override
    public void validateJob() {

    }

    @Override
    public void updateState(JobStatus jobStatus) {

        // The generic COMPLETED or FAILED status is written first, then the governor state.
        // SUCCEEDED maps to METACRAWL_SUCCESS and any other state to METACRAWL_FAILURE.
        super.updateState(jobStatus);
        JobState state;
        if (JobStatus.JobState.SUCCEEDED == jobStatus.state) {
            state = JobState.METACRAWL_SUCCESS;
        } else {
            state = JobState.METACRAWL_FAILURE;
        }
        // The JobContext is built from the same JobConf that init filled with the pipeline id,
        // name and model.
        PipelineStateManager pipelineStateManager=new PipelineStateManager(new JobContext(jobConf));
        pipelineStateManager.updateGovernorState(state);
    }

    @Override
    public void sendNotification(JobStatus jobStatus) {
        if (JobStatus.JobState.SUCCEEDED == jobStatus.state) {
            // pipeline_metadata_build is one of the types the base helper handles, so success goes
            // out as a build event and failure as a generic event.
            publishNotificationEvent(io.milerix.platform.notification.common.model.JobStatus.SUCCESS,
                    EntityJobType.pipeline_metadata_build,
                    String.format("Pipeline '%s' metadata successfully built.\n",
                            jobConf.getPipelineName()));
        } else {
            publishNotificationEvent(io.milerix.platform.notification.common.model.JobStatus.FAILED,
                    EntityJobType.pipeline_metadata_build,
                    String.format("Pipeline '%s' metadata failed to build.",
                            jobConf.getPipelineName()));
        }
    }

}
