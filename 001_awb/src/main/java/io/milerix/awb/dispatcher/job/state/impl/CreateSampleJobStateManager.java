/*
 * State manager for sample-generation jobs. It reads the table list from the sample params and
 * requires that list to be non-empty. On completion it publishes a sample-data event that lists
 * the Hive names of the sampled tables, with a success or failure status.
 */
package io.milerix.awb.dispatcher.job.state.impl;

import com.google.common.base.Preconditions;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.utils.notifications.NotificationUtil;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.SampleJobParams;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;

import java.util.ArrayList;
import java.util.List;

public class CreateSampleJobStateManager extends BaseJobStateManager {

    /**
     * Assigned by init while the base constructor runs. It has no initializer, so nothing
     * overwrites that assignment afterwards.
     */
    private List<PipelineTableEntity> tableEntityList;

    public CreateSampleJobStateManager(JobConf jobConf) {
        super(jobConf);
    }

    @Override
    protected void init(JobEntity jobEntity) {
        // The params must be SampleJobParams; any other params type fails the cast.
        SampleJobParams params = (SampleJobParams) jobEntity.getParams();
        tableEntityList = params.getTables();
        String executionEngine;
        // The engine is chosen before super.init so dispatcher selection and executor configs use
        // it. The params' engine is used when present, and the sample job default from JobConf
        // otherwise.
        if(params.getBatchEngine() != null){
            executionEngine = params.getBatchEngine();
        } else {
            executionEngine = jobConf.getSampleJobExecutionEngine();
        }
        jobConf.setExecutionEngine(executionEngine);
        super.init(jobEntity);
    }

    @Override
    public void validateJob() {
        // Throws IllegalStateException when the params held no table list or an empty one.
        Preconditions.checkState(tableEntityList != null && !tableEntityList.isEmpty(),
                "tables is mandatory parameter");
    }

    @Override
    public void sendNotification(JobStatus jobStatus) {
        // Only SUCCEEDED sends the success event; any other state sends the failure event.
        if (JobStatus.JobState.SUCCEEDED == jobStatus.state) {
            NotificationUtil.publishSampleDataEvent(jobId, entityId, EntityType.pipeline.name(),
                    EntityType.valueOf(jobConf.getEntityType()), EntityJobType.generate_sample,
                    io.milerix.platform.notification.common.model.JobStatus.SUCCESS,
                    "Sampling of supplied tables completed successfully \n", getSampleTableIds(),
                    jobConf.getDelegationToken());
        } else {
            NotificationUtil.publishSampleDataEvent(jobId, entityId, jobConf.getEntityType(),
                    EntityType.valueOf(jobConf.getEntityType()), EntityJobType.generate_sample,
                    io.milerix.platform.notification.common.model.JobStatus.FAILED,
                    "Sampling of supplied tables Failed \n", getSampleTableIds(),
                    jobConf.getDelegationToken());
        }
    }

    /**
     * Resolves each table id to its Hive table name through the metastore, keeping list order, so
     * two tables give two names.
     */
    private List<String> getSampleTableIds() {
        List<String> sampleTableIds = new ArrayList<>();
        tableEntityList.forEach(tableEntity -> {
            String tableId = tableEntity.getId();
            String tableName = AwbMetastoreUtil.getHiveTableNameForTable(tableId);
            sampleTableIds.add(tableName);
        });
        return sampleTableIds;
    }

}
