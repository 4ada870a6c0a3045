/*
 * Records one batch run of a pipeline: which pipeline and job ran, the job type, whether it
 * succeeded, when it started and ended, why it failed, and a checksum of the pipeline DAG. It also
 * holds string-keyed maps of source watermarks and node checkpoints. The id has a getter but no
 * setter in this class; every other field has a setter.
 */
package io.milerix.metadata.impl.dto.control_table;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.metadata.impl.dto.control_table.watermark.WatermarkEntity;
import io.milerix.metadata.impl.dto.pipeline_properties.nodes.NodeProperties;

import java.util.Date;
import java.util.Map;

/**
 * A document of the "control_table" collection: the outcome of one batch run of a pipeline, with
 * the watermarks of its sources and the checkpoints of its nodes.
 */
public class ControlTableEntity {

    /**
     * The key strings equal the field names pipelineId, jobType and endDate.
     */
    public static final String PIPELINE_ID_KEY = "pipelineId";
    public static final String JOB_TYPE_KEY = "jobType";
    public static final String END_DATE_KEY = "endDate";

    @JsonProperty("_id")
    private String id;
    private String pipelineId;
    private String jobType;
    private String jobId;
    /**
     * Boolean rather than boolean, so a run whose outcome was never set reads back as null, not
     * false.
     */
    private Boolean success;
    /**
     * The setters keep the caller's Date objects themselves, so changing one afterwards changes
     * this record too.
     */
    private Date startDate;
    private Date endDate;
    private String failureReason;
    private Long pipelineDagChecksum;
    private Map<String, WatermarkEntity> watermarks;
    /**
     * Checkpoints reuse NodeProperties, the same checksum-and-materialized record that the
     * interactive pipeline properties keep per node.
     */
    private Map<String, NodeProperties> checkpoints;

    public String getId() {
        return id;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public Long getPipelineDagChecksum() {
        return pipelineDagChecksum;
    }

    public void setPipelineDagChecksum(Long pipelineDagChecksum) {
        this.pipelineDagChecksum = pipelineDagChecksum;
    }

    public Map<String, WatermarkEntity> getWatermarks() {
        return watermarks;
    }

    public void setWatermarks(Map<String, WatermarkEntity> watermarks) {
        this.watermarks = watermarks;
    }

    public Map<String, NodeProperties> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(Map<String, NodeProperties> checkpoints) {
        this.checkpoints = checkpoints;
    }
}
