package io.milerix.metadata.pipeline.interactive.request.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;

import java.util.List;

/**
 * Request for the data, schema or SQL of a node of the pipeline in pipeline_spec.
 */
public class GetSampleRequest {

    @JsonProperty("job_id")
    private String jobId;
    @JsonProperty("pipeline_id")
    private String pipelineId;
    @JsonProperty("batch_engine")
    private String batchEngine;
    @JsonProperty("ml_engine")
    private String mlEngine;
    @JsonProperty("node_id")
    private String nodeId;
    @JsonProperty("limit")
    private int limit;
    @JsonProperty("pipeline_spec")
    private Object pipelineSpec;
    @JsonProperty("entity_configs")
    private List<KVPair> entityConfigs;
    @JsonProperty("pipeline_parameters")
    private List<KVPair> pipelineParameters;

    public String getJobId() {
        return jobId;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public String getBatchEngine() {
        return batchEngine;
    }

    public String getMlEngine() {
        return mlEngine;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getLimit() {
        return limit;
    }

    public Object getPipelineSpec() {
        return pipelineSpec;
    }

    public List<KVPair> getEntityConfigs() {
        return entityConfigs;
    }

    public List<KVPair> getPipelineParameters() {
        return pipelineParameters;
    }
}
