package io.milerix.metadata.pipeline.interactive.request.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request for the data, schema or SQL of a node of the pipeline in pipeline_spec: a validation
 * request with the node, the ML engine and the row limit.
 */
public class GetSampleRequest extends ValidatePipelineRequest {

    /**
     * The pipeline, engine and parameter fields are inherited from ValidatePipelineRequest.
     */
    @JsonProperty("ml_engine")
    private String mlEngine;
    @JsonProperty("node_id")
    private String nodeId;
    /**
     * A primitive int, so a request without limit reads as 0.
     */
    @JsonProperty("limit")
    private int limit;

    public String getMlEngine() {
        return mlEngine;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getLimit() {
        return limit;
    }
}
