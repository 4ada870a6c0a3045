package io.milerix.metadata.impl.dto.run_details;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Databricks job and run ids of a run.
 */
public class RunDetailsRunInfo {

    /**
     * Boxed, so a document without the key reads as null rather than 0.
     */
    @JsonProperty("job_id")
    private Long jobId;
    @JsonProperty("run_id")
    private Long runId;

    public Long getJobId() {
        return jobId;
    }

    public Long getRunId() {
        return runId;
    }
}
