/*
 * Holds one table document: its pipeline and target node, storage path, load state, watermarks,
 * columns and a nested configuration. The configuration's concrete class is chosen from its
 * tableConfigType when read, so kind-specific fields need a cast after checking that type. Some
 * fields have only a getter (source, the merged timestamp, the CDC watermark) and some only a
 * setter (state modifier, creator).
 */
package io.milerix.metadata.impl.dto.tables;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.metadata.AwbMetastoreConstants;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.CacheProperties;
import io.milerix.metadata.impl.dto.tables.configuration.Configuration;

import java.util.List;

/**
 * A document of the "tables" collection: a source table, or a target table written by a pipeline.
 */
public class PipelineTableEntity {

    /**
     * Public and also used by the configuration field's JsonProperty, so the stored key and any
     * code naming it stay equal.
     */
    public static final String TABLE_CONFIGURATION_KEY = "configuration";
    /**
     * Key of the table type: "pipeline" for the targets of pipelines, "source" for ingested tables.
     */
    public static final String TABLE_TYPE_KEY = AwbMetastoreConstants.MONGO_PARENT_ENTITY_TYPE;
    /**
     * The table type value for pipeline targets, taken from the same constants as the type key.
     */
    public static final String ENTITY_TYPE_DEFAULT = AwbMetastoreConstants.ENTITY_TYPE_PIPELINE;
    public static final String PIPELINE_TABLE_STATE_CRAWLING = "crawling";

    @JsonProperty("_id")
    private String id;
    @JsonProperty(AwbMetastoreConstants.MONGO_PIPELINE_ID)
    private String pipelineId;
    @JsonProperty(AwbMetastoreConstants.MONGO_TARGET_NODE_ID)
    private String targetNodeId;
    /**
     * No setter exists, so an entity built in code keeps this null; only a document that was read
     * carries the type.
     */
    @JsonProperty(TABLE_TYPE_KEY)
    private String parentEntityType;
    @JsonProperty(AwbMetastoreConstants.BATCH_ENGINE)
    private String batchEngine;
    @JsonProperty(AwbMetastoreConstants.CURRENT_DATA_SUBDIR)
    private String currentDataSubdir;
    @JsonProperty(AwbMetastoreConstants.SCD_TYPE)
    private String scdType;
    /**
     * A Long, so a missing count is null and distinct from a stored count of 0; unboxing it
     * without a null check throws.
     */
    @JsonProperty(AwbMetastoreConstants.ROW_COUNT)
    private Long rowCount;
    /**
     * Read through Configuration's type info, for example as TableEntityConfiguration when
     * tableConfigType is HIVE or absent.
     */
    @JsonProperty(TABLE_CONFIGURATION_KEY)
    private Configuration configuration;
    @JsonProperty(AwbMetastoreConstants.TARGET_CACHE_PROPERTIES_KEY)
    private CacheProperties cacheProperties;
    private String table;
    /**
     * Kept apart from the HDFS path inside TableEntityConfiguration; setting one does not change
     * the other.
     */
    private String hdfsPath;
    private String source;
    /**
     * Free-form load state, for example PIPELINE_TABLE_STATE_CRAWLING; setStateModifiedBy is a
     * separate call, so setting the state does not record who changed it.
     */
    private String state;
    private String stateModifiedBy;
    private String createdBy;
    private String lastMergedWatermark;
    private String lastMergedTimestamp;
    private String lastIngestedCdcWatermark;
    /**
     * Column order is carried both by list order and by each entry's 1-based at value, which stays
     * 0 if it was never set.
     */
    private List<ColumnProperties> columns;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public String getParentEntityType() {
        return parentEntityType;
    }

    public String getBatchEngine() {
        return batchEngine;
    }

    public void setBatchEngine(String batchEngine) {
        this.batchEngine = batchEngine;
    }

    public String getCurrentDataSubdir() {
        return currentDataSubdir;
    }

    public void setCurrentDataSubdir(String currentDataSubdir) {
        this.currentDataSubdir = currentDataSubdir;
    }

    public String getScdType() {
        return scdType;
    }

    public void setScdType(String scdType) {
        this.scdType = scdType;
    }

    public Long getRowCount() {
        return rowCount;
    }

    public void setRowCount(Long rowCount) {
        this.rowCount = rowCount;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public CacheProperties getCacheProperties() {
        return cacheProperties;
    }

    public void setCacheProperties(CacheProperties cacheProperties) {
        this.cacheProperties = cacheProperties;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getHdfsPath() {
        return hdfsPath;
    }

    public void setHdfsPath(String hdfsPath) {
        this.hdfsPath = hdfsPath;
    }

    public String getSource() {
        return source;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStateModifiedBy(String stateModifiedBy) {
        this.stateModifiedBy = stateModifiedBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastMergedWatermark() {
        return lastMergedWatermark;
    }

    public void setLastMergedWatermark(String lastMergedWatermark) {
        this.lastMergedWatermark = lastMergedWatermark;
    }

    public String getLastMergedTimestamp() {
        return lastMergedTimestamp;
    }

    public String getLastIngestedCdcWatermark() {
        return lastIngestedCdcWatermark;
    }

    public List<ColumnProperties> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnProperties> columns) {
        this.columns = columns;
    }
}
