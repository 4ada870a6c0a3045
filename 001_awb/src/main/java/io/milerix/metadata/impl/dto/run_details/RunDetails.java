/*
 * Maps a run document that ties an internal job, and the entity it ran for, to the Databricks job
 * and run ids nested in a RunDetailsRunInfo under databricks_run_properties, plus creation and
 * update stamps. Only getters exist, so values come from the stored document and are not changed
 * through this class.
 */
package io.milerix.metadata.impl.dto.run_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A document of the "databricks_run_details" collection: the Databricks run of a job.
 */
public class RunDetails {

    /**
     * Public so that queries can filter by the same key the iwJobId field is mapped to.
     */
    public static final String IW_JOB_ID_KEY = "iw_job_id";

    @JsonProperty("_id")
    private String id;
    @JsonProperty(IW_JOB_ID_KEY)
    private String iwJobId;
    @JsonProperty("entity_id")
    private String entityId;
    @JsonProperty("entity_type")
    private String entityType;
    @JsonProperty("iw_databricks_run_id")
    private String iwDatabricksRunId;
    @JsonProperty("databricks_run_properties")
    private RunDetailsRunInfo runProperties;
    @JsonProperty("created_at")
    private Date createdAt;
    @JsonProperty("updated_at")
    private Date updatedAt;
    @JsonProperty("updated_by")
    private String updatedBy;

    public String getId() {
        return id;
    }

    public String getIwJobId() {
        return iwJobId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getIwDatabricksRunId() {
        return iwDatabricksRunId;
    }

    public RunDetailsRunInfo getRunProperties() {
        return runProperties;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }
}
