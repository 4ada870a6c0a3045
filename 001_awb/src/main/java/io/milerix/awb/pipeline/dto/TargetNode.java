/*
 * Describes a pipeline sink that writes to a table. It holds the table names, storage path, sync
 * mode, and key, partition, index, sort and SCD settings in a nested Properties object that
 * Jackson fills from JSON. Before a run, resolveReferences turns configured column names into this
 * node's output entities. They come either from a referenced table's stored configuration or from
 * the node's own properties, and the names and path are then validated. For batch jobs it derives
 * current and next storage directories, and a changed or missing table forces OVERWRITE. A node is
 * built from JSON, by the preConfigure, configure, postConfigure sequence, or injected behind
 * another node.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.TargetContext;
import io.milerix.awb.sdk.pipeline.LabelSinkVertex;
import io.milerix.awb.sdk.pipeline.SampleSinkVertex;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.CacheProperties;
import io.milerix.metadata.impl.dto.tables.configuration.SortOptions;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;
import io.milerix.platform.common.core.EntityJobType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The accessors below dereference properties without a null check, apart from hasPrimaryPartitions
 * and toString. A node from the no-argument constructor must receive a Properties from JSON or
 * setProperties before they are used.
 */
public class TargetNode extends PipelineNode implements LabelSinkVertex, NodeConfig<TargetContext>, SampleSinkVertex {

    private static final Logger LOGGER = LoggerFactory.getLogger(TargetNode.class);

    /**
     * Set only by the injecting constructor, to the node this target was created behind.
     * getReference returns it and toString prints its id; otherwise it stays null.
     */
    @JsonIgnore
    private PipelineNode referencedNode;

    /**
     * Starts false and is not assigned anywhere in this class; getSchemaChanged exposes it.
     */
    @JsonIgnore
    protected Boolean isAdditive = false;

    /**
     * A plain holder read and written only through the accessors near the end of the class. It
     * starts as an empty mutable list.
     */
    @JsonIgnore
    private List<Entity> deltaDifferenceMainEntities = Lists.newArrayList();

    /**
     * How a run writes into the target. OVERWRITE is the default, and it is the mode resolution
     * falls back to when the table is missing, its data subdirectory is unknown, or its stored
     * configuration differs.
     */
    public enum SyncMode {
        OVERWRITE, APPEND, MERGE
    }

    /**
     * Each constant's text equals its name, so toString output parses back with valueOf.
     * resolveReferences relies on this for granularity strings from the stored configuration or
     * from AwbUtil.
     */
    public enum SCD2GRANULARITY {
        YEAR("YEAR"),
        MONTH("MONTH"),
        DAY("DAY"),
        HOUR("HOUR"),
        MINUTE("MINUTE"),
        SECOND("SECOND");
        private final String text;

        private SCD2GRANULARITY(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * toString gives the constant name. checkConfigurations compares it case-insensitively with
     * the stored string, while resolveReferences parses stored strings with valueOf, which needs
     * the exact upper-case name.
     */
    public enum SCDType {
        SCD_1("SCD_1"),
        SCD_2("SCD_2");

        private final String text;

        private SCDType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static final String CACHE_PROPERTIES_KEY = "cache_properties";

    /**
     * Filled from JSON when present. resolveReferences replaces a null with a new CacheProperties,
     * so it is non-null after resolution.
     */
    @JsonProperty(CACHE_PROPERTIES_KEY)
    private CacheProperties cacheProperties;

    /**
     * Every per-target setting lives here, and TargetNode's accessors delegate to it.
     */
    private Properties properties;

    /**
     * Column settings are held twice: as raw names read from JSON (the fields ending in Prop) and
     * as resolved Entity lists marked JsonIgnore. resolveReferences builds the resolved lists. The
     * key, partition, index and SCD1 getters read only the resolved lists, so those return empty
     * lists until resolution has run.
     */
    public static class Properties {
        /**
         * JSON property names for the serialized fields. Several of them also label validator
         * errors during resolution, so errors point at the JSON key the user wrote.
         */
        private static final String SCHEMA_NAME_KEY = "hive_schema_name";
        private static final String TABLE_NAME_KEY = "hive_table_name";
        private static final String HDFS_LOCATION_KEY = "hdfs_path";
        private static final String NATURAL_KEY_KEY = "natural_key";
        private static final String PARTITION_KEY_KEY = "partition_key";
        private static final String INDEX_COLUMNS_KEY = "index_columns";
        private static final String NUMBER_OF_SECONDARY_PARTITIONS_KEY = "number_of_secondary_partitions";
        private static final String SYNC_TYPE_KEY = "sync_type";
        private static final String SORT_BY_KEY = "sort_by_columns";
        private static final String STORAGE_FORMAT_KEY = "storage_format";
        private static final String COMPRESSION_FORMAT_KEY = "compression_format";
        private static final String REFERENCE_TABLE_ID_KEY = "reference_table_id";
        private static final String HIVE_COMPATIBILITY_KEY = "is_hive_compatible_target";
        private static final String SECONDARY_PARTITION_COLUMNS_KEY = "secondary_partition_columns";
        private static final String SCD_TYPE = "scd_type";
        private static final String SCD1_COLUMNS_KEY = "scd1_columns";
        private static final String SCD2_GRANULARITY_KEY = "scd2_granularity";
        private static final String DELETED_RECORDS_COLUMN_KEY = "deleted_records_column";

        private
        @JsonProperty(SCHEMA_NAME_KEY) String schemaName;
        private
        @JsonProperty(TABLE_NAME_KEY) String tableName;
        private
        @JsonProperty(HDFS_LOCATION_KEY) String hdfsLocation;
        private
        @JsonProperty(NATURAL_KEY_KEY) List<String> naturalKeyProp;
        /**
         * Resolved natural key, sorted by output name during resolution. It doubles as the
         * bucketing columns whenever no explicit secondary partition columns resolved.
         */
        private
        @JsonIgnore List<Entity> naturalKeyColumns;
        private
        @JsonProperty(PARTITION_KEY_KEY)
        List<String> primaryPartitionProp;
        private
        @JsonIgnore List<Entity> primaryPartitionColumns;
        private
        @JsonProperty(INDEX_COLUMNS_KEY)
        List<String> indexColumnProp;
        private
        @JsonIgnore List<Entity> indexColumns;
        private
        @JsonProperty(SECONDARY_PARTITION_COLUMNS_KEY)
        List<String> secondaryPartitionColumnsProp;
        private
        @JsonIgnore List<Entity> secondaryPartitionColumns;

        private
        @JsonProperty(SCD1_COLUMNS_KEY)
        List<String> scd1ColumnsProp;

        private
        @JsonIgnore List<Entity> scd1Columns;
        /**
         * The constructor sets this to 1. A referenced table's stored value replaces it, and
         * checkConfigurations requires it to equal the stored count.
         */
        private
        @JsonProperty(NUMBER_OF_SECONDARY_PARTITIONS_KEY) int numSecondaryPartitions;
        private
        @JsonProperty(SORT_BY_KEY) List<SortOptions> sortByColumns;
        /**
         * Defaults to OVERWRITE. Resolution may switch APPEND or MERGE to OVERWRITE, but nothing
         * here switches away from OVERWRITE.
         */
        private
        @JsonProperty(SYNC_TYPE_KEY) SyncMode syncMode = SyncMode.OVERWRITE;
        private
        @JsonProperty(STORAGE_FORMAT_KEY) String storageFormat;
        private
        @JsonProperty(COMPRESSION_FORMAT_KEY) String compressionFormat;
        private
        @JsonProperty(DELETED_RECORDS_COLUMN_KEY)
        String deletedRecordsColumnProp;
        private
        @JsonIgnore Entity deletedRecordsColumn;
        private
        @JsonProperty(REFERENCE_TABLE_ID_KEY) String referenceTableId;
        private
        @JsonProperty(SCD_TYPE) SCDType scdType;
        private
        @JsonProperty(SCD2_GRANULARITY_KEY) SCD2GRANULARITY scd2Granularity;
        /**
         * Boxed flag; setIsHiveCompatible maps null to false.
         */
        private
        @JsonProperty(HIVE_COMPATIBILITY_KEY) Boolean isHiveCompatible;

        /**
         * Batch storage layout filled by setTableLocations: the current data subdirectory, the
         * next one derived from it, and the table path joined with each. For intermediate targets
         * both locations equal hdfsLocation and the future subdirectory is empty.
         */
        private @JsonIgnore String futureDataSubdir;
        private @JsonIgnore String currentDataSubDir;
        private @JsonIgnore String currentTableLocation;
        private @JsonIgnore String futureTableLocation;
        /**
         * The pipeline that owns the table. It is the referenced table's pipeline when
         * referenceTableId is set, otherwise the running job's pipeline. It is null until
         * resolveReferences runs.
         */
        @JsonIgnore
        private String parentPipelineId;

        /**
         * Defaults let sparse JSON still work with the getters and checkConfigurations: empty
         * resolved lists, the platform's default storage format and Hive flag, and SCD_1. Schema,
         * table, path and compression format stay null.
         */
        public Properties() {
            this.primaryPartitionColumns = Lists.newArrayListWithCapacity(0);
            this.indexColumns = Lists.newArrayListWithCapacity(0);
            this.naturalKeyColumns = Lists.newArrayListWithCapacity(0);
            this.sortByColumns = Lists.newArrayListWithCapacity(0);
            this.scd1Columns = Lists.newArrayListWithCapacity(0);
            this.secondaryPartitionColumns = Lists.newArrayListWithCapacity(0);
            this.storageFormat = PipelineUtil.getDefaultStorageFormat();
            this.scdType = SCDType.SCD_1;
            // set default value for table.
            this.numSecondaryPartitions = 1;
            this.isHiveCompatible = PipelineUtil.getDefaultIsHiveCompatible();
        }

        /**
         * Stores only the raw names; naturalKeyColumns is rebuilt from them by resolveReferences.
         */
        public void setNaturalKeyColProp(List<String> naturalKeyProp) {
            this.naturalKeyProp = naturalKeyProp;
        }

        public void setDeletedRecordsColumnProp(String deletedRecordsColumnProp) {
            this.deletedRecordsColumnProp = deletedRecordsColumnProp;
        }

        public void setNumSecondaryPartitions(int numSecondaryPartitions) {
            this.numSecondaryPartitions = numSecondaryPartitions;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public void setHdfsLocation(String hdfsLocation) {
            this.hdfsLocation = hdfsLocation;
        }

        public SyncMode getSyncMode() {
            return syncMode;
        }

        public void setSyncMode(SyncMode syncMode) {
            this.syncMode = syncMode;
        }

        @JsonProperty(SCD2_GRANULARITY_KEY)
        public void setSCD2Granularity(SCD2GRANULARITY scd2Granularity) {
            this.scd2Granularity = scd2Granularity;
        }

        /**
         * A null flag becomes false, so a stored configuration without the flag resolves as not
         * Hive compatible. isHiveCompatible() can then unbox the value without a null.
         */
        public void setIsHiveCompatible(Boolean hiveCompatible) {
            isHiveCompatible = hiveCompatible == null ? false : hiveCompatible.booleanValue();
        }

        public void setReferenceTableId(String referenceTableId) {
            this.referenceTableId = referenceTableId;
        }


        /**
         * Compares the resolved settings with the configuration stored for the existing table and
         * returns false at the first difference, logging which one. Names, path, key, index, sort,
         * secondary and primary partitions, partition count, deleted-records column, compression
         * and storage format are always compared. The Hive flag, SCD type, granularity and SCD1
         * columns are compared only when the stored side has a value. schemaName, tableName,
         * hdfsLocation and storageFormat must be non-null because equals is called on them.
         */
        private boolean checkConfigurations(TableEntityConfiguration that) {
            if (!this.schemaName.equals(that.getSchemaName())) {
                LOGGER.warn("SchemaName did not match with the old configuration");
                return false;
            }
            if (!this.tableName.equals(that.getTableName())) {
                LOGGER.warn("TableName did not match with the old configuration");
                return false;
            }
            if (!this.hdfsLocation.equals(that.getHDFSPath())) {
                LOGGER.warn("Target location did not match with the old configuration");
                return false;
            }
            // Stored lists hold given names, so resolved entities are mapped back to their given
            // names before comparing.
            if (!compareList(naturalKeyColumns.stream().map(Entity::getGivenName).collect(Collectors.toList()),
                    that.getNaturalKey())) {
                LOGGER.warn("Natural key columns did not match with the old configuration");
                return false;
            }

            if (!compareList(indexColumns.stream().map(Entity::getGivenName).collect(Collectors.toList()),
                    that.getIndexColumns())) {
                LOGGER.warn("Index columns did not match with the old configuration");
                return false;
            }

            // Every local sort option must be contained in the stored list and the two counts must
            // match. Order is therefore ignored, but a missing or extra option fails.
            if (!sortByColumns.stream().allMatch(key -> key.containsInColumnList(that.getSortByColumns())) || sortByColumns.size() != that.getSortByColumns().size()) {
                LOGGER.warn("SortByColumns did not match with the old configuration");
                return false;
            }

            // With no explicit bucketing columns, the natural key is compared in their place. This
            // is the same fallback getSecondaryPartitionColumns uses.
            List<Entity> secondaryPartitionsToCompare = this.secondaryPartitionColumns;
            if (this.secondaryPartitionColumns.isEmpty()) {
                secondaryPartitionsToCompare = this.naturalKeyColumns;
            }
            if (!compareList(secondaryPartitionsToCompare.stream().map(Entity::getGivenName).collect(Collectors.toList()),
                    that.getSecondaryPartitionColumns())) {
                LOGGER.warn("SecondaryPartitionColumns did not match with the old configuration");
                return false;
            }
            if (that.isIsHiveCompatibleTarget() != null && isHiveCompatible != that.isIsHiveCompatibleTarget()) {
                LOGGER.warn("IsHiveCompatible flag did not match with the old configuration");
                return false;
            }
            // SCD type, granularity and SCD1 columns are skipped when either side is null. A
            // target without SCD settings therefore never fails on them.
            if (that.getScdType() != null && scdType != null
                    && !scdType.toString().equalsIgnoreCase(that.getScdType())) {
                LOGGER.warn("ScdType did not match with the old configuration");
                return false;
            }
            if (that.getScd2Granularity() != null && scd2Granularity != null
                    && !scd2Granularity.toString().equalsIgnoreCase(that.getScd2Granularity())) {
                LOGGER.warn("Scd2Granularity did not match with the old configuration");
                return false;
            }
            if (that.getScd1Columns() != null && scd1Columns != null
                    && !compareList(scd1Columns.stream().map(Entity::getGivenName).collect(Collectors.toList()),
                    that.getScd1Columns())) {
                LOGGER.warn("Scd1Columns did not match with the old configuration");
                return false;
            }
            if (!compareList(primaryPartitionColumns.stream().map(Entity::getGivenName).collect(Collectors.toList()),
                    that.getPartitionKey())) {
                LOGGER.warn("PrimaryPartitionColumns did not match with the old configuration");
                return false;
            }
            if (this.numSecondaryPartitions != that.getNumberOfSecondaryPartitions()) {
                LOGGER.warn("NumSecondaryPartitions did not match with the old configuration");
                return false;
            }
            // Matches when both sides are absent, or when the resolved column's given name equals
            // the stored name ignoring case. A column present on only one side fails.
            if (deletedRecordsColumn != null ?
                    !deletedRecordsColumn.getGivenName().equalsIgnoreCase(that.getDeletedRecordsColumn()) :
                    that.getDeletedRecordsColumn() != null) {
                LOGGER.warn("DeletedRecordsColumn did not match with the old configuration");
                return false;
            }
            // When both formats are set they must be equal ignoring case. Otherwise the check
            // fails only if the stored side has one, so a local format with none stored passes.
            if ((compressionFormat != null && that.getCompressionFormat() != null) ?
                    !compressionFormat.equalsIgnoreCase(that.getCompressionFormat()) :
                    that.getCompressionFormat() != null) {
                LOGGER.warn("CompressionFormat did not match with the old configuration");
                return false;
            }
            if (!this.storageFormat.equalsIgnoreCase(that.getStorageFormat())) {
                LOGGER.warn("StorageFormat did not match with the old configuration");
                return false;
            }
            return true;
        }

        /**
         * Two nulls count as equal and a single null as different. Otherwise the sizes must match
         * and the first list must contain every element of the second, case-sensitively. Order is
         * ignored: [a, b] matches [b, a], while [a, b] does not match [a, c].
         */
        public static boolean compareList(List<String> firstList, List<String> secondList) {
            if (firstList == null && secondList == null) {
                return true;
            }
            if (firstList == null || secondList == null || firstList.size() != secondList.size()) {
                return false;
            }
            return firstList.containsAll(secondList);
        }

        /**
         * Intermediate targets write in place at hdfsLocation. Others read the current data
         * subdirectory from the metastore, fall back to full_0 when none is recorded, and then
         * derive the next subdirectory and both full paths through AwbPathUtil. jobContext may be
         * null; the sync-mode switch is then skipped.
         */
        private void setTableLocations(TargetNode node,
                                       JobContext jobContext) {
            if (node.isIntermediate()) {
                this.futureDataSubdir = "";
                this.currentTableLocation = this.futureTableLocation = node.getHdfsLocation();
            } else {
                this.currentDataSubDir = AwbMetastoreUtil.getCurrentDataSubDir(node);
                if (this.currentDataSubDir == null) {
                    //Default to full_0 here, since syncMode will be switched to overwrite
                    this.currentDataSubDir = "full_0";
                    if (jobContext != null) {
                        overrideSyncModeToOverwrite(jobContext);
                    }
                }
                this.futureDataSubdir = AwbPathUtil.getFutureBatchModeSubDir(this.currentDataSubDir);
                this.currentTableLocation = AwbPathUtil.getBatchModeStoragePath(node.getHdfsLocation(),
                        this.currentDataSubDir);
                this.futureTableLocation = AwbPathUtil.getBatchModeStoragePath(node.getHdfsLocation(),
                        this.futureDataSubdir);
            }
        }

        /**
         * Switching to OVERWRITE always goes together with telling the job context to use default
         * low watermarks. The context must be non-null here.
         */
        public void overrideSyncModeToOverwrite(JobContext jobContext) {
            LOGGER.info("Changing mode to Overwrite");
            this.setSyncMode(SyncMode.OVERWRITE);
            LOGGER.warn("Using default low watermarks!");
            jobContext.useDefaultLowWatermark(true);
        }

        /**
         * With a referenced table, the names come from its stored configuration and are matched
         * against output names. Otherwise the configured names are matched through the input
         * entity each output came from. Callers lower-case the name before calling.
         */
        public Entity resolveOutputEntityByName(TargetNode node, String name) {
            if (referenceTableId != null) {
                return node.getOutputEntityByName(name);
            }
            return node.getOutputEntityByInputEntityName(name);
        }

        /**
         * A null list gives an empty result, and an empty list leaves indexColumns as it was. Each
         * name that resolves to a non-excluded column is kept in the given order; the others are
         * reported at the given severity and dropped.
         */
        private void resolveIndexColumns(Validator validator, TargetNode node,
                                         Severity severity, List<String> indexKeys) {
            if (indexKeys == null) {
                this.indexColumns = Lists.newArrayListWithCapacity(0);
                return;
            }
            if (indexKeys.size() > 0) {
                this.indexColumns = Lists.newArrayListWithCapacity(indexKeys.size());
                for (int i = 0; i < indexKeys.size(); i++) {
                    Entity c = resolveOutputEntityByName(node, indexKeys.get(i).toLowerCase());
                    if (validator
                            .checkState(c != null && !c.shouldExclude(),
                                    String.format("Index column %s not found or excluded!",
                                            indexKeys.get(i)), severity)) {
                        indexColumns.add(c);
                    }
                }
            }
        }

        /**
         * Reads secondaryPartitionColumnsProp instead of a parameter, and copies the already
         * resolved natural key when none are configured. It therefore has to run after
         * resolveNaturalKeys. Errors are reported per list index under the
         * secondary_partition_columns field.
         */
        @SuppressWarnings("deprecation")
        private void resolveSecondaryPartitionColumns(Validator validator,
                                                      TargetNode node,
                                                      Severity severity) {
            if (secondaryPartitionColumnsProp == null || secondaryPartitionColumnsProp.isEmpty()) {
                secondaryPartitionColumns = Lists.newArrayListWithCapacity(0);
                if (naturalKeyColumns != null && naturalKeyColumns.size() > 0) {
                    // Without explicit bucketing columns, fall back to the natural key columns
                    secondaryPartitionColumns.addAll(naturalKeyColumns);
                }
                return;
            }
            if (secondaryPartitionColumnsProp.size() > 0) {
                secondaryPartitionColumns =
                        Lists.newArrayListWithCapacity(secondaryPartitionColumnsProp.size());
                validator.checkingField(SECONDARY_PARTITION_COLUMNS_KEY);
                for (int i = 0; i < secondaryPartitionColumnsProp.size(); i++) {
                    Entity c =
                            resolveOutputEntityByName(node,
                                    secondaryPartitionColumnsProp.get(i).toLowerCase());
                    // checkNotNull comes first, so shouldExclude is only called on a column that
                    // was found.
                    if (validator.checkNotNull(c, i) &&
                            validator.checkState(!c.shouldExclude(), i,
                                    "Excluded column used as bucketing column!", severity)) {
                        secondaryPartitionColumns.add(c);
                    }
                }
                validator.fieldChecked();
            }
        }

        /**
         * Unlike the three-argument form, an absent or empty list yields no copied natural key.
         * The fallback happens at read time in getSecondaryPartitionColumns and
         * checkConfigurations instead.
         */
        private void resolveSecondaryPartitionColumns(Validator validator,
                                                      TargetNode node,
                                                      Severity severity,
                                                      List<String> secondaryPartitionColumns) {

            if (secondaryPartitionColumns == null) {
                this.secondaryPartitionColumns = Lists.newArrayListWithCapacity(0);
                return;
            }

            if (secondaryPartitionColumns.size() > 0) {
                this.secondaryPartitionColumns =
                        Lists.newArrayListWithCapacity(secondaryPartitionColumns.size());
                for (int i = 0; i < secondaryPartitionColumns.size(); i++) {
                    String columnName = secondaryPartitionColumns.get(i);
                    Entity c =
                            resolveOutputEntityByName(node, columnName.toLowerCase());
                    if (validator.checkState(
                            c != null && !c.shouldExclude(),
                            String.format("Bucketing columns %s not found or excluded!",
                                    columnName), severity)) {
                        this.secondaryPartitionColumns.add(c);
                    }
                }
            }
        }

        /**
         * Same rules as the index columns: null gives an empty list, an empty list changes
         * nothing, and names that are unresolved or excluded are reported and dropped.
         */
        private void resolveSCD1Columns(Validator validator,
                                        TargetNode node,
                                        Severity severity,
                                        List<String> scd1Columns) {

            if (scd1Columns == null) {
                this.scd1Columns = Lists.newArrayListWithCapacity(0);
                return;
            }

            if (scd1Columns.size() > 0) {
                this.scd1Columns =
                        Lists.newArrayListWithCapacity(scd1Columns.size());
                for (int i = 0; i < scd1Columns.size(); i++) {
                    String columnName = scd1Columns.get(i);

                    Entity c =
                            resolveOutputEntityByName(node, columnName.toLowerCase());

                    if (validator.checkState(
                            c != null && !c.shouldExclude(),
                            String.format("SCD_1 columns %s not found or excluded!",
                                    columnName), severity)) {
                        this.scd1Columns.add(c);
                    }
                }
            }
        }

        /**
         * Checks the JSON sort options in place rather than rebuilding the list, so unlike the
         * four-argument form no option is removed. A null list becomes empty so later size checks
         * and streams work.
         */
        private void resolveSortColumns(Validator validator,
                                        TargetNode node,
                                        Severity severity) {
            if (sortByColumns == null) {
                sortByColumns = Lists.newArrayListWithCapacity(0);
                return;
            }
            if (sortByColumns.size() > 0) {
                validator.checkingField(SORT_BY_KEY);
                for (SortOptions s : sortByColumns) {
                    String columnName = s.getColumnName();
                    validator.checkNotNullAndNotEmpty(columnName,
                            "column_name");
                    Entity column = node.getProperties().resolveOutputEntityByName(node,
                            columnName.toLowerCase());
                    if (validator.checkState(column != null && !column.shouldExclude(),
                            String.format("Sort column %s not found or excluded!",
                                    columnName), severity)) {
                        continue;
                    }
                }
                validator.fieldChecked();
            }
        }

        /**
         * Replaces sortByColumns with the stored options whose column resolves to a non-excluded
         * output, keeping their order. For example, stored [id, ts] with ts excluded gives [id]
         * and one reported error. A null or empty stored list leaves the current value untouched.
         */
        private void resolveSortColumns(Validator validator,
                                        TargetNode node,
                                        Severity severity,
                                        List<SortOptions> sortColumns) {

            if (sortColumns != null && sortColumns.size() > 0) {
                this.sortByColumns = sortColumns.stream().filter(sortColumn -> {
                    String columnName = sortColumn.getColumnName();
                    Entity entity = this.resolveOutputEntityByName(node, columnName.toLowerCase());
                    boolean invalid = !validator.checkState(entity != null && !entity.shouldExclude(),
                            String.format("Sort by column %s not found or excluded!", columnName),
                            severity);
                    return !invalid;
                }).collect(Collectors.toList());

                if (this.sortByColumns == null) {
                    this.sortByColumns = Lists.newArrayListWithCapacity(0);
                }
            }
        }

        /**
         * A missing or empty key list is reported under natural_key, and the list is rebuilt only
         * when that check passes. Each resolvable, non-excluded column is added, and the result is
         * sorted by output name, so configured order does not matter: [zip, id] ends up as id then
         * zip.
         */
        private void resolveNaturalKeys(Validator validator,
                                        TargetNode node,
                                        Severity severity,
                                        List<String> naturalKey) {

            if (validator.checkState(naturalKey != null && naturalKey.size() > 0,
                    NATURAL_KEY_KEY,
                    "No natural keys found!", severity)) {
                this.naturalKeyColumns = Lists.newArrayListWithCapacity(naturalKey.size());
                validator.checkingField(NATURAL_KEY_KEY);
                for (int i = 0; i < naturalKey.size(); i++) {
                    String columnName =
                            naturalKey.get(i);
                    Entity c = resolveOutputEntityByName(node,
                            columnName.toLowerCase());
                    if (validator.checkState(c != null && !c.shouldExclude(),
                            NATURAL_KEY_KEY,
                            String.format("Natural key column %s not found or excluded!",
                                    columnName), severity)) {
                        naturalKeyColumns.add(c);
                    }
                }
                validator.fieldChecked();
                // Sorting uses each column's output name for this node, so the order follows the
                // final column names rather than the input names.
                naturalKeyColumns.sort((i, j) -> i.getOutputName(node)
                        .compareTo(j.getOutputName(node)));
            }
        }

        /**
         * Resolves partition columns when any are given, reporting failures per index under
         * partition_key. It then moves the partition columns to the end of the node's output
         * entities. This reorder also runs when no keys are given, but then it changes nothing.
         */
        private void resolvePrimaryPartitions(Validator validator,
                                              TargetNode node,
                                              Severity severity,
                                              List<String> partitionKey) {
            if (partitionKey != null && partitionKey.size() > 0) {
                this.primaryPartitionColumns = Lists.newArrayListWithCapacity(partitionKey.size());
                validator.checkingField(PARTITION_KEY_KEY);
                for (int i = 0; i < partitionKey.size(); i++) {
                    String columnName = partitionKey.get(i);
                    Entity c = resolveOutputEntityByName(node, columnName.toLowerCase());
                    if (validator.checkState(c != null && !c.shouldExclude(), i,
                            String.format("Partition key column %s not found or is excluded!",
                                    columnName), severity)) {
                        primaryPartitionColumns.add(c);
                    }
                }
                validator.fieldChecked();
            }
            // Removing and re-adding keeps partition columns after all other outputs. For example,
            // outputs [dt, id, v] with partition [dt] become [id, v, dt].
            node.outputEntities.removeAll(primaryPartitionColumns);
            node.outputEntities.addAll(primaryPartitionColumns);
        }

        /**
         * A null name means no such column. A failed lookup leaves deletedRecordsColumn null while
         * getDeletedRecordsColumnName still returns the configured name.
         */
        private void resolveDeletedRecordsColumn(Validator validator,
                                                 TargetNode node,
                                                 Severity severity,
                                                 String deletedRecordsColumnProp) {

            if (deletedRecordsColumnProp == null) {
                return;
            }
            Entity c = resolveOutputEntityByName(node, deletedRecordsColumnProp.toLowerCase());
            if (validator.checkState(c != null && !c.shouldExclude(),
                    String.format("Deleted records column %s not found or excluded!",
                            deletedRecordsColumnProp), severity)) {
                deletedRecordsColumn = c;
            }
        }

        /**
         * No comparison happens for metadata-only jobs, validation runs, or targets already
         * overwriting. A missing table also forces OVERWRITE here, as a side effect, before
         * returning false.
         */
        private boolean shouldCompareWithExistingTarget(TargetNode node,
                                                        JobContext jobContext) {
            if (EntityJobType.pipeline_metadata.name().equals(jobContext.getJobConf().getEntityJobType())
                    || jobContext.isValidationMode()
                    || node.isOverwriteMode()) {
                return false;
            }
            if (!AwbUtil.checkTableExists(jobContext, node)) {
                overrideSyncModeToOverwrite(jobContext);
                return false;
            }
            return true;
        }

        /**
         * Fills every resolved field. With referenceTableId set, all settings are copied from the
         * referenced table's stored configuration and override JSON values; without it, the JSON
         * names are resolved against this node. Names are then validated and lower-cased and the
         * path is checked. Locations and the old-configuration comparison run only when the node
         * has no errors.
         */
        public void resolveReferences(Validator validator, TargetNode node,
                                      JobContext jobContext) {

            Severity severity = jobContext.getResolutionSeverity();

            if (referenceTableId != null) {
                // One load supplies both the owning pipeline id and the configuration.
                PipelineTableEntity tableObj = AwbMetastoreUtil.loadTable(referenceTableId);
                this.parentPipelineId = AwbMetastoreUtil.getTablePipelineId(tableObj);
                TableEntityConfiguration configuration =
                        AwbMetastoreUtil.getTableConfiguration(tableObj);

                this.schemaName = configuration.getSchemaName();
                this.tableName = configuration.getTableName();
                this.hdfsLocation = configuration.getHDFSPath();
                // Natural keys are resolved first in both branches, since later steps read
                // naturalKeyColumns.
                resolveNaturalKeys(validator, node, severity, configuration.getNaturalKey());
                resolvePrimaryPartitions(validator, node, severity, configuration.getPartitionKey());
                resolveIndexColumns(validator, node, severity, configuration.getIndexColumns());
                resolveSortColumns(validator, node, severity, configuration.getSortByColumns());
                resolveSecondaryPartitionColumns(validator, node, severity, configuration.getSecondaryPartitionColumns());
                resolveSCD1Columns(validator, node, severity, configuration.getScd1Columns());
                resolveDeletedRecordsColumn(validator, node, severity, configuration.getDeletedRecordsColumn());
                // Count, formats and the Hive flag are copied as stored, replacing constructor
                // defaults and anything read from JSON.
                numSecondaryPartitions = configuration.getNumberOfSecondaryPartitions();
                this.storageFormat = configuration.getStorageFormat();
                this.compressionFormat = configuration.getCompressionFormat();
                this.setIsHiveCompatible(configuration.isIsHiveCompatibleTarget());
                // A stored type string must equal a constant name exactly for valueOf to accept
                // it; null means SCD_1.
                this.scdType = configuration.getScdType() == null ? SCDType.SCD_1 : SCDType.valueOf(configuration.getScdType());
                if (this.scdType == SCDType.SCD_2) {
                    // A missing stored granularity is taken from AwbUtil and written back into the
                    // configuration object before it is parsed.
                    configuration.setScd2Granularity(configuration.getScd2Granularity() == null
                            ? AwbUtil.getSCD2Granularity(jobContext)
                            : configuration.getScd2Granularity());
                    this.scd2Granularity = SCD2GRANULARITY.valueOf(configuration.getScd2Granularity());
                }
            } else {
                this.parentPipelineId = jobContext.getPipelineId();
                resolveNaturalKeys(validator, node, severity, naturalKeyProp);
                resolvePrimaryPartitions(validator, node, severity, primaryPartitionProp);
                resolveIndexColumns(validator, node, severity, indexColumnProp);
                // The JSON sort options are only checked, not filtered.
                resolveSortColumns(validator, node, severity);
                resolveSecondaryPartitionColumns(validator, node, severity, secondaryPartitionColumnsProp);
                resolveSCD1Columns(validator, node, severity, scd1ColumnsProp);
                resolveDeletedRecordsColumn(validator, node, severity, deletedRecordsColumnProp);
                // Grab the value from AwbUtil
                if (this.scdType == SCDType.SCD_2
                        && this.scd2Granularity == null) {
                    this.scd2Granularity = SCD2GRANULARITY.valueOf(AwbUtil.getSCD2Granularity(jobContext));
                }
            }
            // Missing names are hard errors only when resolution is strict and the target is not
            // overwriting. For example, HIGH with APPEND gives HIGH, HIGH with OVERWRITE gives
            // LOW, and LOW always gives LOW. The check uses the mode before any forced switch
            // below.
            Severity nameSeverity = (severity == Severity.LOW || syncMode == SyncMode.OVERWRITE)
                    ? Severity.LOW
                    : Severity.HIGH;
            validator.checkNotNullAndNotEmpty(schemaName, SCHEMA_NAME_KEY, nameSeverity);
            validator.checkNotNullAndNotEmpty(tableName, TABLE_NAME_KEY, nameSeverity);
            // These run even after a failed null check, so a null name is left as null here.
            schemaName = schemaName == null ? null : schemaName.toLowerCase();
            tableName = tableName == null ? null : tableName.toLowerCase();
            // The slash check runs only when a non-empty path exists, so equals is never called on
            // null.
            if (validator.checkNotNullAndNotEmpty(hdfsLocation, HDFS_LOCATION_KEY, severity)) {
                validator.checkState(!hdfsLocation.equals("/"), HDFS_LOCATION_KEY,
                        "Cannot use '/' for target path", severity);
            }
            // Locations and the comparison use the names and path validated above, so they run
            // only when the node has no recorded errors.
            if (node.errors.getErrors().size() == 0) {
                if (jobContext.getJobType().equals(JobType.AWB_BATCH)) {
                    setTableLocations(node, jobContext);
                }
                // shouldCompareWithExistingTarget runs first and may already force OVERWRITE for a
                // missing table. Referenced tables are never compared, because their settings were
                // just copied from the stored configuration.
                if (shouldCompareWithExistingTarget(node, jobContext) && referenceTableId == null) {
                    TableEntityConfiguration oldConfiguration =
                            (TableEntityConfiguration) AwbMetastoreUtil.getTableConfiguration(node);
                    if (!checkConfigurations(oldConfiguration)) {
                        LOGGER.info("Properties for {} have changed, switching to OVERWRITE mode!",
                                node.getName());
                        overrideSyncModeToOverwrite(jobContext);
                    }
                }
            }
            // Guarantees a CacheProperties after resolution even when JSON had none.
            if (node.getCacheProperties() == null) {
                node.setCacheProperties(new CacheProperties());
            }
        }

        /**
         * Prints the resolved lists rather than the raw names, so output before resolution shows
         * empty lists.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Properties{");
            sb.append("schemaName='").append(schemaName).append('\'');
            sb.append(", tableName='").append(tableName).append('\'');
            sb.append(", hdfsLocation='").append(hdfsLocation).append('\'');
            sb.append(", naturalKeyColumns=").append(naturalKeyColumns);
            sb.append(", primaryPartitionColumns=").append(primaryPartitionColumns);
            sb.append(", indexColumns=").append(indexColumns);
            sb.append(", secondaryPartitionColumns=").append(secondaryPartitionColumns);
            sb.append(", scd1Columns=").append(scd1Columns);
            sb.append(", numSecondaryPartitions=").append(numSecondaryPartitions);
            sb.append(", sortByColumns=").append(sortByColumns);
            sb.append(", syncMode=").append(syncMode);
            sb.append(", storageFormat='").append(storageFormat).append('\'');
            sb.append(", compressionFormat='").append(compressionFormat).append('\'');
            sb.append(", scdType=").append(scdType);
            sb.append(", scd2Granularity=").append(scd2Granularity);
            sb.append(", isHiveCompatible=").append(isHiveCompatible);
            sb.append(", deletedRecordsColumn='").append(deletedRecordsColumn).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Leaves properties and referencedNode null until they are supplied.
     */
    public TargetNode() {
        super();
    }

    /**
     * Builds a target injected behind currentNode, with id and name prefixed from currentNode's.
     * Each of its outputs becomes an input here, and each input becomes an output, both owned by
     * this node. An output is marked used when currentNode's used set contains the input it was
     * made from. Table names and path stay unset until setTableDetails.
     */
    public TargetNode(PipelineNode currentNode) {
        super();
        this.properties = new Properties();
        LOGGER.debug("Creating injected target for node : {}", currentNode.getName());
        setId("injected_target_" + currentNode.getId());
        setName("Injected Target : " + currentNode.getName());
        List<Entity> inputEntities = new ArrayList<>();
        currentNode.getOutputEntities()
                .forEach(i -> {
                    Entity n = i.getInputEntityForSink(i, currentNode);
                    n.ownerNode = this;
                    inputEntities.add(n);
                });
        setInputEntities(inputEntities);
        List<Entity> outputEntities = new ArrayList<>();
        getInputEntities().forEach(i -> {
            Entity n = i.getOutputEntityForSink(i, this);
            n.ownerNode = this;
            if (currentNode.outputEntitiesUsed.contains(i))
                outputEntitiesUsed.add(n);
            outputEntities.add(n);
        });
        setOutputEntities(outputEntities);
        referencedNode = currentNode;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public CacheProperties getCacheProperties() {
        return this.cacheProperties;
    }

    public void setCacheProperties(CacheProperties cacheProperties) {
        this.cacheProperties = cacheProperties;
    }

    /**
     * Only for injected targets, and all three values must be non-empty. Because schemaName is set
     * first, isIntermediate is true, so setTableLocations takes the in-place branch and the null
     * job context is never used.
     */
    public void setTableDetails(String schemaName, String tableName,
                                String hdfsLocation) {
        Preconditions.checkState(isInjected(),
                "Setting table details for non-intermediate TargetNode!");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaName));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tableName));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hdfsLocation));
        this.properties.schemaName = schemaName;
        this.properties.tableName = tableName;
        this.properties.hdfsLocation = hdfsLocation;
        this.properties.setTableLocations(this, null);
    }

    public String getSchemaName() {
        return this.properties.schemaName;
    }

    public String getTableName() {
        return this.properties.tableName;
    }

    public String getHdfsLocation() {
        return this.properties.hdfsLocation;
    }

    /**
     * An injected target counts as intermediate only once a schema name is set, for example after
     * setTableDetails.
     */
    @Override
    public boolean isIntermediate() {
        return isInjected() && getSchemaName() != null;
    }

    public List<Entity> getNaturalKeyColumns() {
        return properties.naturalKeyColumns;
    }

    /**
     * Falls back to the natural key whenever no explicit bucketing columns resolved. The result is
     * empty only when both lists are empty.
     */
    public List<Entity> getSecondaryPartitionColumns() {
        if (properties.secondaryPartitionColumns.isEmpty()) {
            return properties.naturalKeyColumns;
        }
        return properties.secondaryPartitionColumns;
    }

    /**
     * True only for explicit bucketing columns; the natural-key fallback above does not count.
     */
    public boolean secondaryColumnsExist() {
        return !getProperties().secondaryPartitionColumns.isEmpty();
    }

    public List<Entity> getSCD1Columns() {
        return properties.scd1Columns;
    }

    public List<Entity> getIndexKeyColumns() {
        return properties.indexColumns;
    }

    public List<Entity> getPrimaryPartitionColumns() {
        return properties.primaryPartitionColumns;
    }

    /**
     * The only accessor that tolerates a null properties object; with one present it checks the
     * resolved partition list.
     */
    public boolean hasPrimaryPartitions() {
        return properties != null && !getPrimaryPartitionColumns().isEmpty();
    }

    public Integer getNumSecondaryPartitions() {
        return properties.numSecondaryPartitions;
    }

    public List<SortOptions> getSortBy() {
        return properties.sortByColumns;
    }

    /**
     * Comparing from the constant side makes a null sync mode return false instead of throwing.
     */
    public boolean isOverwriteMode() {
        return SyncMode.OVERWRITE.equals(properties.syncMode);
    }

    public boolean isMergeMode() {
        return SyncMode.MERGE.equals(properties.syncMode);
    }

    public boolean isAppendMode() {
        return SyncMode.APPEND.equals(properties.syncMode);
    }

    public SyncMode getSyncMode() {
        return properties.syncMode;
    }

    public String getReferenceTableId() {
        return properties.referenceTableId;
    }

    /**
     * Falls back to the platform default when JSON explicitly set the format to null.
     */
    public String getStorageFormat() {
        return properties.storageFormat == null ? PipelineUtil.getDefaultStorageFormat()
                : properties.storageFormat;
    }

    public String getCompressionFormat() {
        return properties.compressionFormat;
    }

    public SCDType getSCDType() {
        return properties.scdType;
    }

    public SCD2GRANULARITY getSCD2Granularity() {
        return properties.scd2Granularity;
    }

    public String getFutureSubDirectory() {
        return properties.futureDataSubdir;
    }

    /**
     * Recomputes only the subdirectory from currentDataSubDir; futureTableLocation is left as it
     * is.
     */
    public void setFutureSubDirectory() {
        properties.futureDataSubdir = AwbPathUtil.getFutureBatchModeSubDir(this.properties.currentDataSubDir);
    }

    public String getCurrDataSubDirectory() {
        return properties.currentDataSubDir;
    }

    public void setCurrDataSubDirectory(String current) {
        properties.currentDataSubDir = current;
    }

    public String getCurrentTableLoc() {
        return properties.currentTableLocation;
    }

    public void setCurrentTableLoc(String currentTableLoc) {
        this.properties.currentTableLocation = currentTableLoc;
    }

    public String getFutureTableLoc() {
        return properties.futureTableLocation;
    }

    public void setFutureTableLoc(String futureTableLocation) {
        this.properties.futureTableLocation = futureTableLocation;
    }

    public boolean isHiveCompatible() {
        return properties.isHiveCompatible;
    }

    /**
     * Intermediate targets never count as partitioned, even with partition columns resolved.
     */
    public boolean isPartitionedTarget() {
        return !this.isIntermediate() && this.hasPrimaryPartitions();
    }

    public boolean isSCD2() {
        return this.properties.scdType == SCDType.SCD_2;
    }

    /**
     * Membership uses Entity equality against the resolved SCD1 list, which is empty before
     * resolution.
     */
    public boolean isSCD1Column(Entity column) {
        if (properties.scd1Columns == null) {
            return false;
        }
        return getSCD1Columns().contains(column);
    }

    public Entity getDeletedRecordsColumn() {
        return properties.deletedRecordsColumn;
    }

    /**
     * Returns the raw configured name, which can be set even when the column failed to resolve.
     */
    public String getDeletedRecordsColumnName() {
        return properties.deletedRecordsColumnProp;
    }

    /**
     * Looks only at used outputs that directly reference the given input, skipping derivations,
     * and returns any match or null.
     */
    protected Entity getOutputEntityFromInput(Entity input) {
        Optional<Entity> output = getOutputEntitiesUsed(true).filter(out -> {
            return out.getReferencedEntity() != null
                    && !out.getReferenceType().isDerivation()
                    && out.getReferencedEntity().equals(input);
        }).findAny();

        return output.isPresent() ? output.get() : null;
    }

    @Override
    public Vertex getReference() {
        return this.referencedNode;
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        // The checkingField and fieldChecked calls bracket resolution, so errors raised inside are
        // nested under the properties field.
        validator.checkingField("properties");
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    /**
     * Samples are created only for final, non-referenced, overwriting targets. Resolution may
     * switch the mode to OVERWRITE, so the answer can change after resolveReferences.
     */
    @Override
    public Boolean shouldCreateSample() {
        return !this.isIntermediate() && getReferenceTableId() == null
                && getSyncMode().equals(SyncMode.OVERWRITE);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TargetNode{");
        sb.append("id='").append(id).append('\'');
        sb.append(", referencedNode=").append(referencedNode == null ? "null" : referencedNode.getId());
        sb.append(", properties=").append(properties);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    /**
     * Marks every output as used, regardless of the parents passed in.
     */
    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        outputEntities.stream().forEach(c -> outputEntitiesUsed.add(c));
    }

    /**
     * Targets define no property-based entities, so id lookups always return null.
     */
    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    /**
     * Needs exactly one parent and takes its port P0. Every non-excluded parent output becomes an
     * input. Columns named in the select expression, directly or through the anonymous column map,
     * are plain port references; the others use the getColumn overload with the extra true flag.
     */
    @Override
    public void preConfigure(TargetContext context) {
        Preconditions.checkState((context.getParents() != null && context.getParents().size() == 1)
                , "Parent node required fro target node");
        PipelineNode parent = (PipelineNode) context.getParents().get(0);
        // The id joins TARGET and the context node id, for example node 7 gives TARGET_7.
        setId(String.format("%s_%d", "TARGET", context.getNodeId()));
        setName("TARGET");
        Port input_port = ColumnUtils.getPort("P0", parent);
        addInputPort(input_port.getId(), input_port);

        List<String> columnList = parent.getOutputEntities().stream()
                .filter(i -> !i.shouldExclude())
                .filter(i -> shouldIncludeColumn(context.getSelectExpression(), i.getGivenName(), context))
                .map(i -> i.getGivenName())
                .collect(Collectors.toList());

        setInputEntities(parent.getOutputEntities().stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> columnList.contains(i.getGivenName())
                        ? ColumnUtils.getColumn(i.getGivenName(), parent, this, Entity.Mapping.REFERENCE_TYPE.PORT)
                        : ColumnUtils.getColumn(i.getGivenName(), true, parent, this, Entity.Mapping.REFERENCE_TYPE.PORT))
                .collect(Collectors.toList()));
    }

    /**
     * Runs after preConfigure, because it reads the input entities. It throws
     * IndexOutOfBoundsException when every input is excluded, since get(0) then has no element.
     */
    @Override
    public void configure(TargetContext context) {
        Properties properties = new Properties();
        properties.setNumSecondaryPartitions(1);
        if (context.getSchemaName() != null) {
            properties.setSchemaName(context.getSchemaName());
        }
        if (context.getTableName() != null) {
            properties.setTableName(context.getTableName());
        }
        if (context.getHdfsLoc() != null) {
            properties.setHdfsLocation(context.getHdfsLoc());
        }
        List<String> naturalKey = Lists.newArrayList();
        //FIXME: Assumption that the first input column is the natural key.
        naturalKey.add(getInputEntities().stream()
                .filter(i -> !i.shouldExclude())
                .map(Entity::getGivenName)
                .collect(Collectors.toList()).get(0));
        properties.setNaturalKeyColProp(naturalKey);
        // If the context gives a mode, or no table exists under the given names, the target
        // overwrites. Otherwise the existing table is referenced and APPEND is used, which makes
        // resolveReferences copy that table's stored settings.
        PipelineTableEntity referenceTable = AwbMetastoreUtil.loadTable(context.getSchemaName(), context.getTableName());
        if (context.getMode() != null || referenceTable == null) {
            LOGGER.warn("Unable to getOne the table {}.{}!",
                    context.getSchemaName(), context.getTableName());
            properties.setSyncMode(SyncMode.OVERWRITE);
        } else {
            properties.setReferenceTableId(referenceTable.getId());
            properties.setSyncMode(SyncMode.APPEND);
        }
        setProperties(properties);
    }

    /**
     * Outputs are the non-excluded inputs, in order, followed by one node-output column per audit
     * column name from the context. The context must return a non-null audit list.
     */
    @Override
    public void postConfigure(TargetContext context) {
        List<Entity> targetEntities = getInputEntities().stream().filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), this, this, Entity.Mapping.REFERENCE_TYPE.INPUT))
                .collect(Collectors.toList());

        List<String> auditColumns = context.getAuditColumns();

        targetEntities.addAll(auditColumns.stream()
                .map(i -> ColumnUtils.getColumn(i, this, this, Entity.Mapping.REFERENCE_TYPE.NODE_OUTPUT))
                .collect(Collectors.toList()));
        setOutputEntities(targetEntities);
    }

    /**
     * A column is included when the select map has its name as a key, or when its anonymous
     * expression equals some select value ignoring case. For example, column c1 mapped to a+b is
     * included by a select entry x -> A+B.
     */
    private boolean shouldIncludeColumn(Map<String, String> selectExpression,
                                        String columnName, TargetContext context) {
        String exp = context.getAnonymousColumnMap().get(columnName);
        return selectExpression.containsKey(columnName)
                || (exp != null && expressionExistInSelect(selectExpression, exp));
    }

    /**
     * A linear scan over the select values; every value must be non-null because equalsIgnoreCase
     * is called on it.
     */
    private boolean expressionExistInSelect(Map<String, String> selectExpression, String exp) {
        if (exp == null) {
            return false;
        }
        for (Map.Entry<String, String> select : selectExpression.entrySet()) {
            if (select.getValue().equalsIgnoreCase(exp)) {
                return true;
            }
        }
        return false;
    }

    public List<Entity> getDeltaDifferenceMainEntities() {
        return deltaDifferenceMainEntities;
    }

    public void setDeltaDifferenceMainEntities(List<Entity> deltaDifferenceMainEntities) {
        this.deltaDifferenceMainEntities = deltaDifferenceMainEntities;
    }

    public Boolean getSchemaChanged() {
        return isAdditive;
    }

    /**
     * Only non-referenced, non-overwriting targets may change schema; Strings.isNullOrEmpty treats
     * an empty id as no reference. For example, an APPEND target with no reference id gives true.
     */
    public Boolean canChangeSchema() {
        return Strings.isNullOrEmpty(getReferenceTableId()) && !getSyncMode().equals(SyncMode.OVERWRITE);
    }

    /**
     * Null until resolveReferences has run.
     */
    public String getParentPipelineId() {
        return this.properties.parentPipelineId;
    }
    /**
     * Exact, case-sensitive comparison on schema and table. After resolveReferences the stored
     * names are lower case, so mixed-case arguments do not match. Both arguments must be non-null.
     */
    @Override
    public boolean compareEndNode(String databaseName, String schemaName, String tableName) {
        return (schemaName.equals(this.getSchemaName()) && tableName.equals(this.getTableName()));
    }
}
