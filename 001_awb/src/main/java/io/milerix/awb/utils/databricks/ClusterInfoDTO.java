/*
 * Plain Jackson-bound holder of a cluster's id and state, both strings with no checks on their
 * values.
 */
package io.milerix.awb.utils.databricks;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cluster id and state as the Databricks clusters API (2.0) names them.
 */
public class ClusterInfoDTO {

    /**
     * Bound to the snake_case JSON key cluster_id rather than to the Java field name.
     */
    @JsonProperty("cluster_id")
    private String clusterId;

    @JsonProperty("state")
    private String state;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
