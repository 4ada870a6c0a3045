/*
 * A mutable bean naming the entity an event concerns, by id and type, together with the job type
 * and the job's outcome. Every field starts null until its setter is called.
 */
package io.milerix.platform.notification.common.model;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;

/**
 * The entity and job a notification event is about.
 */
public class EventEntity {

    private String id;
    private EntityType type;
    private EntityJobType jobType;
    /**
     * Uses this package's two-valued status, SUCCESS or FAILED.
     */
    private JobStatus jobStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public EntityType getType() {
        return type;
    }

    public void setType(EntityType type) {
        this.type = type;
    }

    public EntityJobType getJobType() {
        return jobType;
    }

    public void setJobType(EntityJobType jobType) {
        this.jobType = jobType;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }
}
