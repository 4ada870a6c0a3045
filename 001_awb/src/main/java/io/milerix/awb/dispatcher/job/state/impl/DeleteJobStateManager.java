/*
 * State manager for entity delete jobs. Beyond the base setup, it records the target pipeline's
 * id, name and parameters. On completion it publishes a delete event and a system notification,
 * each marked as success or failure. It performs no validation.
 */
package io.milerix.awb.dispatcher.job.state.impl;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.notification.EventMessage;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.databricks.DBInteractiveClusterHelper;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.DeleteEntityParams;
import io.milerix.metadata.impl.dto.pipelines.PipelineModelEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityJobType;

public class DeleteJobStateManager extends BaseJobStateManager {

    public DeleteJobStateManager(JobConf jobConf) {
        super(jobConf);
    }

    @Override
    protected void init(JobEntity jobEntity) {
        // Base setup runs first, so the dispatcher type chosen there can be overridden below.
        super.init(jobEntity);
        // Params must be DeleteEntityParams, or the cast fails.
        DeleteEntityParams params = (DeleteEntityParams) jobEntity.getParams();
        jobConf.setPipelineParameters(Util.toMap(params.getEntityConfigs()));
        jobConf.setPipelineId(jobEntity.getEntityId());
        PipelineModelEntity pipelineModelEntity =
                MetadataAccessFactory.getPipeline().getOne(jobEntity.getEntityId());
        jobConf.setPipelineName(pipelineModelEntity.getName());

        // On Databricks the interactive cluster is started here and the job is dispatched
        // natively, replacing the DATABRICKS_JOB type the base set.
        if(executionEnv == ExecutionMode.Env.DATABRICKS) {
            DBInteractiveClusterHelper interactiveClusterHelper = new DBInteractiveClusterHelper();
            interactiveClusterHelper.startCluster();
            jobConf.setJobDispatcherType(JobDispatcherType.NATIVE_JOB.value);
        }
    }

    @Override
    public void validateJob() {

    }

    @Override
    public void sendNotification(JobStatus jobStatus) {
        if (JobStatus.JobState.SUCCEEDED == jobStatus.state) {
            io.milerix.platform.notification.common.model.JobStatus status = io.milerix.platform.notification.common.model.JobStatus.SUCCESS;
            // The event goes out through the base helper, which swallows publish failures; the
            // system notification that follows is not guarded that way.
            publishNotificationEvent(io.milerix.platform.notification.common.model.JobStatus.SUCCESS,
                    EntityJobType.delete_entity,
                    String.format("Pipeline '%s' has been deleted successfully.\n", jobConf.getPipelineName()));
            sendNotification(EventMessage.AWB_PIPELINE_DELETE_SUCCESS);
        } else {
            publishNotificationEvent(io.milerix.platform.notification.common.model.JobStatus.FAILED,
                    EntityJobType.delete_entity,
                    String.format("Execution failed for task: Delete Pipeline '%s'",
                            jobConf.getPipelineName()));
            sendNotification(EventMessage.AWB_PIPELINE_DELETE_FAILED);
        }
    }

}
