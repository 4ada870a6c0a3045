/*
 * One message logged for a job, linked to it by jobId and stamped with createdAt; the class has
 * only setters, no getters.
 */
package io.milerix.metadata.impl.dto.job_summary;

import java.util.Date;

/**
 * A message of a job's summary.
 */
public class JobSummary {

    private String jobId;
    private String message;
    private Date createdAt;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
