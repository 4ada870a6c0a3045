/*
 * A mutable bean describing the job an event reports on: the entity's id, name and type, the job's
 * name, link and outcome, and optional per-target PipelineMetrics. All fields start null. Nothing
 * here validates the fields or ties them to one another.
 */
package io.milerix.platform.notification.common.model.message;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.notification.common.model.JobStatus;

/**
 * Summary of the job a notification event reports on.
 */
public class Summary {

    private String entityId;
    private String entityName;
    private EntityType entityType;
    private String jobName;
    private String jobUrl;
    /**
     * SUCCESS or FAILED, from the same JobStatus enum that EventEntity uses.
     */
    private JobStatus jobStatus;
    /**
     * Stays null unless setMetrics is called; the metrics' target lists are filled in place by
     * whoever holds them.
     */
    private PipelineMetrics metrics;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobUrl() {
        return jobUrl;
    }

    public void setJobUrl(String jobUrl) {
        this.jobUrl = jobUrl;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public PipelineMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(PipelineMetrics metrics) {
        this.metrics = metrics;
    }
}
