/*
 * Holds one job: the entity it acts on and its type, who created it and when, its status and
 * progress, its build number and build times, the dbfsHost and dbfsToken strings, error details,
 * and type-specific params. Fields are plain values with accessors; the status, creation time,
 * build times and all four error fields have only setters, so this class writes them but never
 * reads them back.
 */
package io.milerix.metadata.impl.dto.job;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.metadata.impl.dto.job.params.Params;

import java.util.Date;

/**
 * A document of the "jobs" collection. The type of params follows the job type.
 */
public class JobEntity {

    /**
     * Bound to the JSON key _id, the store's document id.
     */
    @JsonProperty("_id")
    private String id;
    private String entityId;
    private String entityType;
    private String jobType;
    /**
     * Set-only; the EntityJobStatus values "completed" and "failed" are the strings stored here
     * for a finished job.
     */
    private String status;
    private String createdBy;
    /**
     * createdAt is a Date, while the build start and end times below are kept as strings.
     */
    private Date createdAt;
    private String dbfsHost;
    private String dbfsToken;
    private String delegation_token;
    /**
     * Integer so a missing build number stays null; the int getter turns that into 0, and the int
     * setter always stores a value.
     */
    private Integer buildNumber;
    /**
     * Left as Integer, so its getter can return null when no progress was recorded.
     */
    private Integer percentCompleted;
    private String buildStartedAt;
    private String buildEndedAt;
    private String error;
    private String errorCode;
    private String errorLog;
    private String errorName;
    /**
     * Declared as the abstract Params; the concrete subclass, such as PipelineParams or
     * SampleJobParams, depends on the job type.
     */
    private Params params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getDbfsHost() {
        return dbfsHost;
    }

    public void setDbfsHost(String dbfsHost) {
        this.dbfsHost = dbfsHost;
    }

    public String getDbfsToken() {
        return dbfsToken;
    }

    public void setDbfsToken(String dbfsToken) {
        this.dbfsToken = dbfsToken;
    }

    public String getDelegation_token() {
        return delegation_token;
    }

    public void setDelegation_token(String delegation_token) {
        this.delegation_token = delegation_token;
    }

    /**
     * 0 for a job without a build number.
     */
    public int getBuildNumber() {
        return buildNumber == null ? 0 : buildNumber;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public Integer getPercentCompleted() {
        return percentCompleted;
    }

    public void setPercentCompleted(Integer percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    public void setBuildStartedAt(String buildStartedAt) {
        this.buildStartedAt = buildStartedAt;
    }

    public void setBuildEndedAt(String buildEndedAt) {
        this.buildEndedAt = buildEndedAt;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }
}
