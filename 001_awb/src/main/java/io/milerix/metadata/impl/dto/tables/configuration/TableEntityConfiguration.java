/*
 * Holds the Hive table settings: names, storage path and formats, SCD options, key, partition,
 * index and sort columns, and CDC and watermark columns. Most values have both a getter and a
 * setter, but the last three are read-only here. Target names are stored in the base class while
 * the hive names stay here, so the two pairs can differ.
 */
package io.milerix.metadata.impl.dto.tables.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.metadata.AwbMetastoreConstants;

import java.util.List;

/**
 * Configuration of a Hive table: a pipeline target, or a source table. The target schema and
 * table names are the ones getSchemaName and getTableName return.
 */
public class TableEntityConfiguration extends TableConfigurations {

    /**
     * Set only, with no getter, and independent of the base schema name that setTargetSchemaName
     * writes.
     */
    private String hiveSchemaName;
    private String hiveTableName;
    private String hdfsPath;
    private String storageFormat;
    private String compressionFormat;
    private String deletedRecordsColumn;
    /**
     * A separate field from scdType on PipelineTableEntity under the same key; setting one leaves
     * the other unchanged.
     */
    @JsonProperty(AwbMetastoreConstants.SCD_TYPE)
    private String scdType;
    @JsonProperty(AwbMetastoreConstants.SCD2_GRANULARITY)
    private String scd2Granularity;
    @JsonProperty(AwbMetastoreConstants.SCD1_COLUMNS_KEY)
    private List<String> scd1Columns;
    private List<String> naturalKey;
    private List<String> partitionKey;
    private List<String> indexColumns;
    private List<String> secondaryPartitionColumns;
    /**
     * Each SortOptions pairs a column with an order type; SortOptions.containsInColumnList matches
     * both fields, so the same column with a different order counts as absent.
     */
    private List<SortOptions> sortByColumns;
    /**
     * An Integer, so null marks no value, distinct from 0.
     */
    private Integer numberOfSecondaryPartitions;
    private Boolean isHiveCompatibleTarget;
    private String syncType;
    private String batchIdCdcColumn;
    private String waterMarkColumn;

    public TableEntityConfiguration() {
        super("HIVE");
    }

    /**
     * Writes the inherited schemaName, so setTargetSchemaName and setSchemaName change the same
     * value; for example setTargetSchemaName("sales") makes getSchemaName() return "sales".
     */
    public void setTargetSchemaName(String targetSchemaName) {
        setSchemaName(targetSchemaName);
    }

    public void setTargetTableName(String targetTableName) {
        setTableName(targetTableName);
    }

    public void setHiveSchemaName(String hiveSchemaName) {
        this.hiveSchemaName = hiveSchemaName;
    }

    public void setHiveTableName(String hiveTableName) {
        this.hiveTableName = hiveTableName;
    }

    /**
     * Returns this configuration's own path field, which is not linked to the hdfsPath held on
     * PipelineTableEntity.
     */
    public String getHDFSPath() {
        return hdfsPath;
    }

    public void setHDFSPath(String hdfsPath) {
        this.hdfsPath = hdfsPath;
    }

    public String getStorageFormat() {
        return storageFormat;
    }

    public void setStorageFormat(String storageFormat) {
        this.storageFormat = storageFormat;
    }

    public String getCompressionFormat() {
        return compressionFormat;
    }

    public void setCompressionFormat(String compressionFormat) {
        this.compressionFormat = compressionFormat;
    }

    public String getDeletedRecordsColumn() {
        return deletedRecordsColumn;
    }

    public void setDeletedRecordsColumn(String deletedRecordsColumn) {
        this.deletedRecordsColumn = deletedRecordsColumn;
    }

    public String getScdType() {
        return scdType;
    }

    public void setScdType(String scdType) {
        this.scdType = scdType;
    }

    public String getScd2Granularity() {
        return scd2Granularity;
    }

    public void setScd2Granularity(String scd2Granularity) {
        this.scd2Granularity = scd2Granularity;
    }

    public List<String> getScd1Columns() {
        return scd1Columns;
    }

    public void setScd1Columns(List<String> scd1Columns) {
        this.scd1Columns = scd1Columns;
    }

    public List<String> getNaturalKey() {
        return naturalKey;
    }

    public void setNaturalKey(List<String> naturalKey) {
        this.naturalKey = naturalKey;
    }

    public List<String> getPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(List<String> partitionKey) {
        this.partitionKey = partitionKey;
    }

    public List<String> getIndexColumns() {
        return indexColumns;
    }

    public void setIndexColumns(List<String> indexColumns) {
        this.indexColumns = indexColumns;
    }

    public List<String> getSecondaryPartitionColumns() {
        return secondaryPartitionColumns;
    }

    public void setSecondaryPartitionColumns(List<String> secondaryPartitionColumns) {
        this.secondaryPartitionColumns = secondaryPartitionColumns;
    }

    public List<SortOptions> getSortByColumns() {
        return sortByColumns;
    }

    public void setSortByColumns(List<SortOptions> sortByColumns) {
        this.sortByColumns = sortByColumns;
    }

    public Integer getNumberOfSecondaryPartitions() {
        return numberOfSecondaryPartitions;
    }

    public void setNumberOfSecondaryPartitions(Integer numberOfSecondaryPartitions) {
        this.numberOfSecondaryPartitions = numberOfSecondaryPartitions;
    }

    /**
     * Returns the boxed value, null if never set; using it in a condition without a null check
     * throws.
     */
    public Boolean isIsHiveCompatibleTarget() {
        return isHiveCompatibleTarget;
    }

    public void setIsHiveCompatibleTarget(Boolean isHiveCompatibleTarget) {
        this.isHiveCompatibleTarget = isHiveCompatibleTarget;
    }

    /**
     * No setter exists for this or the two below, so within this class they are only read.
     */
    public String getSyncType() {
        return syncType;
    }

    public String getBatchIdCdcColumn() {
        return batchIdCdcColumn;
    }

    public String getWaterMarkColumn() {
        return waterMarkColumn;
    }
}
