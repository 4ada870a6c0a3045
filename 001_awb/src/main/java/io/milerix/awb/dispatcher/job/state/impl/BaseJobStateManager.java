/*
 * Shared base for job state managers. Its constructor reads the job entity from the metadata store
 * and fills the caller's JobConf with identity, user, token, entity configs, Spark properties,
 * dispatcher type and executor settings, then picks a validator. The JobConf is changed in place,
 * so the job that created the manager sees every value set here. Subclasses adjust the setup by
 * overriding init and supply sendNotification for their job kind. They reuse the status mapping
 * and notification helpers here, and may override validateJob and updateState.
 */
package io.milerix.awb.dispatcher.job.state.impl;

import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.dispatcher.job.JobFactory;
import io.milerix.awb.dispatcher.job.JobStateManager;
import io.milerix.awb.job.validation.JobValidator;
import io.milerix.awb.notification.Event;
import io.milerix.awb.notification.EventMessage;
import io.milerix.awb.notification.NotificationHelper;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.session.configs.dto.ExecutorConfigMapper;
import io.milerix.awb.session.configs.dto.ExecutorConfigs;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.notifications.NotificationUtil;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.metadata.impl.dto.job.EntityJobStatus;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJobStateManager implements JobStateManager {

    /**
     * Named after the runtime class, so messages show the concrete subclass.
     */
    protected Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    protected String jobId;
    protected JobConf jobConf;
    protected JobValidator jobValidator;
    protected String entityId;
    /**
     * Read before init runs, so subclass init overrides can branch on it.
     */
    protected ExecutionMode.Env executionEnv;

    public BaseJobStateManager(JobConf jobConf) {
        this.jobConf = jobConf;
        this.jobId = jobConf.getJobId();
        this.executionEnv = AwbUtil.getExecutionEnvironment();
        JobEntity jobEntity = MetadataAccessFactory.getJob().getOne(jobId);
        // Set before init because setDispatcherConf and the executor config mapping read it; a
        // subclass init can replace it before calling super.init.
        jobConf.setExecutionEngine(jobEntity.getParams().getBatchEngine());
        // init is overridable and runs inside this constructor, so a subclass override runs before
        // the subclass's own constructor body and field initializers. A subclass field given an
        // initializer would overwrite whatever its init stored.
        init(jobEntity);
    }

    protected void init(JobEntity jobEntity) {
        // Stamps the build start first, using the jobId field the constructor already set.
        updateBuildStartTime();
        jobConf.setJobId(jobEntity.getId());
        jobConf.setJobUser(jobEntity.getCreatedBy());
        jobConf.setDelegationToken(jobEntity.getDelegation_token());
        jobConf.setEntityType(jobEntity.getEntityType());
        jobConf.setEntityJobType(jobEntity.getJobType());
        jobConf.setAwbJobType(JobType.AWB_BATCH.name());
        entityId = jobEntity.getEntityId();

        // Entity-level configs become a map that is merged straight into JobConf; when the map is
        // null the merge is skipped.
        Map<String, String> pipelineAdvanceConfigs = Util.toMap(jobEntity.getParams().getEntityConfigs());
        if (null != pipelineAdvanceConfigs) {
            jobConf.putAll(pipelineAdvanceConfigs);
        }

        // Spark properties and the advance conf must be in place before setDispatcherConf, which
        // reads both.
        Properties sparkConf = IOUtil.getPropertiesFromFile(jobConf.getBatchSparkConfigPath());
        jobConf.setSparkConf(sparkConf);
        jobConf.setPipelineAdvanceConf(Util.toProperties(pipelineAdvanceConfigs));
        setDispatcherConf(jobEntity);

        ExecutorConfigMapper executorConfigMapper = new ExecutorConfigMapper();
        // Executor settings are mapped from the YAML file for the current engine, so they follow
        // any engine chosen before this point.
        ExecutorConfigs executorConfigs = executorConfigMapper.map(jobConf, AwbPathUtil.getExecutorConfigYamlFilePath(), jobConf.getExecutionEngine());
        jobConf.setExecutorConfigs(executorConfigs);

        // The validator is picked by batch job type together with the entity's job type.
        jobValidator = JobFactory.getJobValidator(JobType.AWB_BATCH, jobEntity.getJobType());
    }

    /**
     * A Databricks environment always gets DATABRICKS_JOB. Otherwise a Spark engine gets LIVY_JOB
     * when the advance conf's job_dispatcher_type asks for it and SPARK when it does not, and any
     * other engine gets NATIVE_JOB.
     */
    private void setDispatcherConf(JobEntity jobEntity) {
        if (ExecutionMode.Env.DATABRICKS == executionEnv) {
            jobConf.setJobDispatcherType(JobDispatcherType.DATABRICKS_JOB.value);
        } else {
            String executionEngine = jobConf.getExecutionEngine();
            // equalsIgnoreCase returns false for a null engine, so a missing engine falls through
            // to NATIVE_JOB.
            if (BatchEngine.SPARK.name().equalsIgnoreCase(executionEngine)) {
                String dispatcherJobType = null;
                if (jobConf.getPipelineAdvanceConf() != null) {
                    dispatcherJobType = jobConf.getPipelineAdvanceConf().getProperty("job_dispatcher_type");
                }
                if (null != dispatcherJobType && dispatcherJobType.equalsIgnoreCase(JobDispatcherType.LIVY_JOB.value)) {
                    jobConf.setJobDispatcherType(JobDispatcherType.LIVY_JOB.value);
                } else {
                    jobConf.setJobDispatcherType(JobDispatcherType.SPARK.value);
                    String sparkDeploymentMode;
                    // Deploy mode is taken from the job params first, then
                    // spark.submit.deployMode, then client. For example, with no param and
                    // spark.submit.deployMode=CLUSTER, cluster is stored and the master becomes
                    // yarn; client mode leaves the master untouched.
                    if (null != jobEntity.getParams() && null != jobEntity.getParams().getDeployMode()) {
                        sparkDeploymentMode = jobEntity.getParams().getDeployMode();
                    } else {
                        sparkDeploymentMode = jobConf.getSparkConf().getProperty("spark.submit.deployMode", "client");
                    }
                    jobConf.setSparkDeploymentMode(sparkDeploymentMode.toLowerCase());
                    if (Constants.SparkDeployMode.CLUSTER.name().equalsIgnoreCase(sparkDeploymentMode)) {
                        jobConf.setSparkMaster(Constants.SparkMaster.YARN.name().toLowerCase());
                    }
                }
            } else {
                jobConf.setJobDispatcherType(JobDispatcherType.NATIVE_JOB.value);
            }
        }
    }

    @Override
    public JobConf getJobConf() {
        return jobConf;
    }

    @Override
    public void validateJob() {

    }

    @Override
    public void updateState(JobStatus jobStatus) {
        updateJobStatus(jobStatus.state);
    }

    protected void updateBuildStartTime() {
        JobEntity jobEntity = new JobEntity();
        jobEntity.setId(this.jobId);
        // The update entity holds just the id and the current epoch milliseconds as a string.
        jobEntity.setBuildStartedAt(String.valueOf(System.currentTimeMillis()));
        MetadataAccessFactory.getJob().update(jobEntity);
    }

    protected void updateJobStatus(JobStatus.JobState jobState) {
        // Only SUCCEEDED is recorded as COMPLETED; every other state is recorded as FAILED.
        if (jobState == JobStatus.JobState.SUCCEEDED) {
            new ProgressUtil().updateStatus(jobId, EntityJobStatus.COMPLETED);
        } else {
            new ProgressUtil().updateStatus(jobId, EntityJobStatus.FAILED);
        }
    }

    protected void publishNotificationEvent(io.milerix.platform.notification.common.model.JobStatus jobStatus,
                                            EntityJobType type, String eventMessage) {
        try {
            // Types other than the two build types and delete_entity publish nothing. Any
            // exception, including one from a null type reaching the switch, is caught and only
            // logged as a warning, so a failed publish never reaches the caller.
            switch (type) {
                case pipeline_metadata_build:
                case pipeline_build:
                    if (jobStatus == io.milerix.platform.notification.common.model.JobStatus.SUCCESS) {
                        // A successful build uses the dedicated build event; a failure goes
                        // through the generic event with the message.
                        NotificationUtil.publishPipelineBuildEvent(jobId, jobConf.getPipelineId(), jobConf.getPipelineName(),
                                EntityType.pipeline, type, jobStatus, eventMessage, jobConf.getDelegationToken());
                    } else {
                        NotificationUtil.publishEvent(jobId, jobConf.getPipelineId(), jobConf.getPipelineName(),
                                EntityType.pipeline, type, jobStatus, eventMessage, jobConf.getDelegationToken());
                    }
                    break;
                case delete_entity:
                    if (jobStatus == io.milerix.platform.notification.common.model.JobStatus.SUCCESS) {
                        // The delete-success event carries no message text; eventMessage is used
                        // only on failure.
                        NotificationUtil.publishPipelineDeleteEvent(jobId, jobConf.getPipelineId(), jobConf.getPipelineName(),
                                EntityType.pipeline, type, io.milerix.platform.notification.common.model.JobStatus.SUCCESS,
                                jobConf.getDelegationToken());
                    } else {
                        NotificationUtil.publishEvent(jobId, jobConf.getPipelineId(), jobConf.getPipelineName(),
                                EntityType.pipeline, type, jobStatus, eventMessage, jobConf.getDelegationToken());
                    }
                    break;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to publish the pipeline build event");
        }
    }

    protected void sendNotification(EventMessage eventMessage) {
        // Uses the pipeline id from JobConf, which this class does not set; subclasses such as
        // DeleteJobStateManager set it in their init.
        NotificationHelper.sendNotification(Event.SYSTEM, eventMessage, jobConf.getPipelineId());
    }

}
