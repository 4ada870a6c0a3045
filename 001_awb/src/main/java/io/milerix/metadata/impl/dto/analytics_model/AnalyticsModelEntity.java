/*
 * Describes one exported analytics model: the pipeline and node it came from, its name, type,
 * storage path, engine and columns. Only some fields have getters; pipelineId, the model type and
 * the engine type can be set but not read back through this class, and the id has no accessor at
 * all.
 */
package io.milerix.metadata.impl.dto.analytics_model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.metadata.impl.dto.analytics_model.feature.FeatureProperties;

import java.util.List;

/**
 * A model exported by an analytics node of a pipeline.
 */
public class AnalyticsModelEntity {

    /**
     * These key strings equal the field names pipelineId and analyticsModelNodeId.
     */
    public static final String PIPELINE_ID_KEY = "pipelineId";
    public static final String NODE_ID_KEY = "analyticsModelNodeId";

    /**
     * The Java field id is bound to the JSON key _id, the key the metadata store uses for a
     * document's id.
     */
    @JsonProperty("_id")
    private String id;
    private String pipelineId;
    private String analyticsModelNodeId;
    private String analyticsModelName;
    private String analyticsModelType;
    private String analyticsModelPath;
    private String mlEngineType;
    /**
     * Each entry names a column and flags whether it is the prediction column.
     */
    private List<FeatureProperties> analyticsModelColumns;

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public String getAnalyticsModelNodeId() {
        return analyticsModelNodeId;
    }

    public void setAnalyticsModelNodeId(String analyticsModelNodeId) {
        this.analyticsModelNodeId = analyticsModelNodeId;
    }

    public String getAnalyticsModelName() {
        return analyticsModelName;
    }

    public void setAnalyticsModelName(String analyticsModelName) {
        this.analyticsModelName = analyticsModelName;
    }

    public void setAnalyticsModelType(String analyticsModelType) {
        this.analyticsModelType = analyticsModelType;
    }

    public String getAnalyticsModelPath() {
        return analyticsModelPath;
    }

    public void setAnalyticsModelPath(String analyticsModelPath) {
        this.analyticsModelPath = analyticsModelPath;
    }

    public void setMLEngineType(String mlEngineType) {
        this.mlEngineType = mlEngineType;
    }

    public List<FeatureProperties> getAnalyticsModelColumns() {
        return analyticsModelColumns;
    }

    public void setAnalyticsModelColumns(List<FeatureProperties> analyticsModelColumns) {
        this.analyticsModelColumns = analyticsModelColumns;
    }
}
