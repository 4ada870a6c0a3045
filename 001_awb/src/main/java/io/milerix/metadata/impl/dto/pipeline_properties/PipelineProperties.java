/*
 * Holds a pipeline's id and a map from node id to that node's checksum and materialization flag.
 */
package io.milerix.metadata.impl.dto.pipeline_properties;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.metadata.AwbMetastoreConstants;
import io.milerix.metadata.impl.dto.pipeline_properties.nodes.NodeProperties;

import java.util.Map;

/**
 * The node checksums of a pipeline, keyed by node id, kept between interactive requests.
 */
public class PipelineProperties {

    /**
     * Both JSON keys come from AwbMetastoreConstants, so the stored names follow those constants,
     * and renaming the Java fields does not change them.
     */
    @JsonProperty(AwbMetastoreConstants.MONGO_PIPELINE_ID)
    private String pipelineId;
    @JsonProperty(AwbMetastoreConstants.MONGO_PIPELINE_NODES)
    private Map<String, NodeProperties> nodeProperties;

    public String getPipelineId() {
        return pipelineId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    /**
     * Returns the map itself, so callers that change it change this object.
     */
    public Map<String, NodeProperties> getNodeProperties() {
        return nodeProperties;
    }

    public void setNodeProperties(Map<String, NodeProperties> nodeProperties) {
        this.nodeProperties = nodeProperties;
    }
}
