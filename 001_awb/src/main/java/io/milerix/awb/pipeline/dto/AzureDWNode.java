/*
 * Defines a pipeline load target that writes to a warehouse table, configured through
 * Jackson-bound properties: connection settings, build mode, table and schema names, natural keys,
 * and optional indexing, distribution and partition settings. resolveReferences, called with a
 * Validator and JobContext, walks Properties and its three detail objects. It turns configured
 * column-name strings into output Entity objects through getOutputEntityByInputEntityName and
 * reports names that are missing or excluded. Afterwards getTableOptions and its helpers build a
 * comma-joined table-options clause from those resolved entities, and getURL builds a JDBC
 * connection string. validate separately rejects array, struct or map datatypes found in the
 * columnMap supplied through setColumnMap.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureDWNode extends LoadTarget {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDWNode.class);
    public static final String DW_PASSWORD_KEY = "dwPassword";
    public static final String DW_STAGING_TABLE_KEY = "dwStagingTable";
    public static final String DW_SCHEMA_KEY = "dwSchema";
    public final String STORAGE_FORMAT = "com.databricks.spark.sqldw";
    public final String JDBC_DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    /**
     * Not read from JSON; assigned in resolveReferences, so it is null before that call.
     */
    @JsonIgnore
    public JobContext jobContext;
    @JsonIgnore
    private String pipelineId;
    /**
     * Maps column name to datatype text, as read by validateColumnDatatypes; it must be set
     * through setColumnMap before validate runs, because the loop there dereferences it.
     */
    @JsonIgnore
    private Map<String, String> columnMap;
    /**
     * This top-level connection backs getServerName, getWarehouse, getUserName and
     * getPasswordName, while getURL and the staging and connection-property getters read
     * properties.azureDWDataConnection; setting one does not set the other.
     */
    private AzureDWDataConnection azureDWDataConnection;
    private Properties properties;

    public void setAzureDWDataConnection(AzureDWDataConnection azureDWDataConnection) {
        this.azureDWDataConnection = azureDWDataConnection;
    }

    /**
     * getPartitionSql emits the constant's name() as written, so the clause reads "RANGE left" or
     * "RANGE right".
     */
    public enum PartitionRangeType {
        left, right
    }

    /**
     * toString returns the keyword used in the distribution clause, e.g. hash gives "HASH" and
     * replication gives "REPLICATE", and getDistributionSql relies on this.
     */
    public enum DistributionType {
        round_robin("ROUND_ROBIN"), replication("REPLICATE"), hash("HASH");
        private final String name;

        DistributionType(String s1) {
            name = s1;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * getIndexingSql turns clustered and heap into SQL through name().toUpperCase();
     * clustered_column_store maps to a fixed string instead, because its name would not upper-case
     * into valid SQL.
     */
    public enum IndexingType {
        clustered_column_store, heap, clustered, non_clustered
    }

    /**
     * The server, user, password, warehouse and extra JDBC parameters come from JSON, while the
     * decrypted password and staging table name are filled in later through setters.
     */
    public static class AzureDWDataConnection {
        public static final String SERVER_KEY = "server_name";
        public static final String USER_KEY = "user_name";
        public static final String PASSWORD_KEY = "password";
        public static final String WAREHOUSE_KEY = "warehouse";
        public static final String JDBC_EXTRA_PARAMS = "additional_params";


        @JsonIgnore
        private java.util.Properties connectionProperties = new java.util.Properties();

        @JsonProperty(SERVER_KEY)
        private String serverName;

        @JsonProperty(USER_KEY)
        private String userName;

        @JsonProperty(PASSWORD_KEY)
        private String password;

        @JsonProperty(WAREHOUSE_KEY)
        private String warehouse;

        /**
         * Appended verbatim at the end of the JDBC URL; a null value becomes an empty string
         * there.
         */
        @JsonProperty(JDBC_EXTRA_PARAMS)
        private String jdbcparams;

        /**
         * getURL places this value, not the JSON password, in the connection string, so it must be
         * set before getURL is called.
         */
        @JsonIgnore
        private String decryptedPassword;

        @JsonIgnore
        private String StagingTableName;

        public java.util.Properties getConnectionProperties() {
            return connectionProperties;
        }

        public String getServerName() {
            return serverName;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public String getDecryptedPassword() {
            return decryptedPassword;
        }

        public void setDecryptedPassword(String decryptedPassword) {
            this.decryptedPassword = decryptedPassword;
        }

        public String getWarehouse() {
            return warehouse;
        }

        public String getStagingTableName() {
            return StagingTableName;
        }

        public String getJdbcparams() {
            return jdbcparams;
        }

        public void setStagingTableName(String stagingTableName) {
            StagingTableName = stagingTableName;
        }
    }

    public static class IndexingDetails {
        public static final String INDEXING_TYPE = "indexing_type";
        public static final String INDEXING_COLUMNS = "index_column_names";

        @JsonProperty(INDEXING_TYPE)
        private IndexingType indexingType;

        /**
         * Raw column names from JSON; resolveReferences maps them onto indexingColumns.
         */
        @JsonProperty(INDEXING_COLUMNS)
        private List<String> indexingColumnProp;

        @JsonIgnore
        private List<Entity> indexingColumns;

        public List<String> getIndexingColumnProp() {
            return indexingColumnProp;
        }

        public void setIndexingColumnProp(List<String> indexingColumnProp) {
            this.indexingColumnProp = indexingColumnProp;
        }

        public IndexingType getIndexingType() {
            return indexingType;
        }

        public void setIndexingType(IndexingType indexingType) {
            this.indexingType = indexingType;
        }

        public List<Entity> getIndexingColumns() {
            return indexingColumns;
        }

        public void setIndexingColumns(List<Entity> indexingColumns) {
            this.indexingColumns = indexingColumns;
        }

        /**
         * Delegates to the node; every caller here lowercases the name first, so the lookup key is
         * always lower case.
         */
        public Entity resolveOutputEntityByName(AzureDWNode node, String name) {
            return node.getOutputEntityByInputEntityName(name);
        }

        /**
         * Only clustered and non_clustered need columns; for heap and clustered_column_store just
         * the null check on the type runs and indexingColumns is left untouched.
         */
        public void resolveReferences(Validator validator, AzureDWNode node, Severity severity) {
            LOGGER.info("indexing type:{}", indexingType);
            LOGGER.info("indexing columns:{}",indexingColumns);
            validator.checkNotNull(indexingType, String.format("Available indexing options are %s . Partition Range", Arrays.asList(IndexingType.values())));
            if (indexingType == AzureDWNode.IndexingType.clustered || indexingType == AzureDWNode.IndexingType.non_clustered) {
                // checkState reports a failure and returns false, so with a null or empty name
                // list no entity list is built at all.
                if (validator.checkState(indexingColumnProp != null && indexingColumnProp.size() > 0, INDEXING_COLUMNS,
                        "No indexing columns found!")) {
                    // A fresh list replaces any earlier result, so repeated resolution does not
                    // pile up duplicate entities.
                    indexingColumns = Lists.newArrayListWithCapacity(indexingColumnProp.size());
                    validator.checkingField(INDEXING_COLUMNS);
                    for (int i = 0; i < indexingColumnProp.size(); i++) {
                        String columnName = indexingColumnProp.get(i);
                        // Names are lowercased before lookup, so "OrderId" in JSON is looked up as
                        // "orderid".
                        Entity c = resolveOutputEntityByName(node,columnName.toLowerCase());
                        // A missing or excluded column is reported at the caller's severity and
                        // skipped; three configured names with one unknown give a two-entity list.
                        if (validator.checkState(c != null && !c.shouldExclude(), INDEXING_COLUMNS,
                                String.format("Indexing column %s not found or excluded!", columnName), severity)) {
                            indexingColumns.add(c);
                        }
                    }
                }
            }
        }
    }

    public static class DistributionDetails {
        public static final String DISTRIBUTION_TYPE = "distribution_type";
        public static final String HASH_COLUMN_NAME = "hash_column_name";

        @JsonProperty(DISTRIBUTION_TYPE)
        private DistributionType distributionType;

        @JsonProperty(HASH_COLUMN_NAME)
        private String hashColumnProp;

        @JsonIgnore
        private Entity hashColumn;

        public String getHashColumnProp() {
            return hashColumnProp;
        }

        public void setHashColumnProp(String hashColumnProp) {
            this.hashColumnProp = hashColumnProp;
        }

        public DistributionType getDistribution() {
            return distributionType;
        }

        public void setDistribution(DistributionType distributionType) {
            this.distributionType = distributionType;
        }

        public Entity getHashColumn() {
            return hashColumn;
        }

        public void setHashColumn(Entity hashColumn) {
            this.hashColumn = hashColumn;
        }

        public Entity resolveOutputEntityByName(AzureDWNode node, String name) {
            return node.getOutputEntityByInputEntityName(name);
        }

        /**
         * Only hash distribution needs a column; a null or empty hash column name returns early
         * and leaves hashColumn null, and getTableOptions then falls back to ROUND_ROBIN.
         */
        public void resolveReferences(Validator validator, AzureDWNode node, Severity severity) {
            LOGGER.info("distribution type:{}", distributionType);
            validator.checkNotNull(distributionType, String.format("Available distribution options are %s . Distribution Type", Arrays.asList(DistributionType.values())));
            if (distributionType == AzureDWNode.DistributionType.hash ) {
                if(StringUtils.isEmpty(hashColumnProp)){
                    return;
                }
                Entity c = resolveOutputEntityByName(node, hashColumnProp.toLowerCase());
                // When the lookup fails, hashColumn keeps its previous value instead of being
                // overwritten.
                if (validator.checkState(c != null && !c.shouldExclude(),
                        String.format("Hash column %s not found or excluded!", hashColumnProp), severity)) {
                    hashColumn = c;
                }
            }
        }
    }

    public static class PartitionDetails {
        public static final String PARTITION_COLUMN_NAME = "partition_column_name";
        public static final String PARTITION_RANGE = "range";
        public static final String BOUNDARY_VALUES = "partition_values";

        @JsonProperty(PARTITION_COLUMN_NAME)
        private String partitionColumnProp;

        @JsonIgnore
        private Entity partitionColumn;

        @JsonProperty(PARTITION_RANGE)
        private PartitionRangeType partitionRange;

        /**
         * Stored as one raw string and copied unchanged inside FOR VALUES(...) by getPartitionSql.
         */
        @JsonProperty(BOUNDARY_VALUES)
        private String boundaryValues;

        public String getPartitionColumnProp() {
            return partitionColumnProp;
        }

        public void setPartitionColumnProp(String partitionColumnProp) {
            this.partitionColumnProp = partitionColumnProp;
        }

        public Entity getPartitionColumn() {
            return partitionColumn;
        }

        public void setPartitionColumn(Entity partitionColumn) {
            this.partitionColumn = partitionColumn;
        }

        public PartitionRangeType getPartitionRange() {
            return partitionRange;
        }

        public void setPartitionRange(PartitionRangeType partitionRange) {
            this.partitionRange = partitionRange;
        }

        public String getBoundaryValues() {
            return boundaryValues;
        }

        public void setBoundaryValues(String boundaryValues) {
            this.boundaryValues = boundaryValues;
        }

        public Entity resolveOutputEntityByName(AzureDWNode node, String name) {
            return node.getOutputEntityByInputEntityName(name);
        }

        /**
         * Without a partition column name the whole block is skipped, including the range and
         * boundary checks.
         */
        public void resolveReferences(Validator validator, AzureDWNode node, Severity severity) {
            if (partitionColumnProp == null) {
                return;
            }
            Entity c = resolveOutputEntityByName(node, partitionColumnProp.toLowerCase());
            if (validator.checkState(c != null && !c.shouldExclude(),
                    String.format("Partition Column not found or excluded!", partitionColumnProp), severity)) {
                partitionColumn = c;
            }
            // The range and boundary checks still run when the column lookup failed, so each
            // problem is reported separately.
            validator.checkNotNull(partitionRange, String.format("Available range options are %s . Partition Range", Arrays.asList(PartitionRangeType.values())));
            validator.checkNotNull(boundaryValues, BOUNDARY_VALUES, Severity.LOW);
        }
    }

    /**
     * Top-level JSON object for the node; its resolveReferences drives validation of every nested
     * detail object.
     */
    public static class Properties {

        private static final String BUILD_MODE = "build_mode";
        private static final String TABLE_NAME = "table_name";
        private static final String SCHEMA_NAME = "schema_name";
        private static final String NATURAL_KEY = "natural_key";
        private static final String DATA_CONNECTION_PROPERTIES = "data_connection_properties";
        private static final String INDEXING_DETAILS = "indexing_details";
        private static final String PARTITION_DETAILS = "partition_details";
        private static final String DISTRIBUTION_DETAILS = "distribution_details";

        @JsonProperty(DATA_CONNECTION_PROPERTIES)
        private AzureDWDataConnection azureDWDataConnection;

        @JsonProperty(INDEXING_DETAILS)
        private IndexingDetails indexingDetails;

        @JsonProperty(PARTITION_DETAILS)
        private PartitionDetails partitionDetails;

        @JsonProperty(DISTRIBUTION_DETAILS)
        private DistributionDetails distributionDetails;

        @JsonProperty(BUILD_MODE)
        private SyncMode buildMode;

        @JsonProperty(TABLE_NAME)
        private String tableName;

        @JsonProperty(SCHEMA_NAME)
        private String schemaname;

        @JsonProperty(NATURAL_KEY)
        private List<String> naturalKeyProp;

        @JsonIgnore
        private List<Entity> naturalKeyColumns;

        public AzureDWDataConnection getAzureDWDataConnection() {
            return azureDWDataConnection;
        }

        public void setAzureDWDataConnection(AzureDWDataConnection azureDWDataConnection) {
            this.azureDWDataConnection = azureDWDataConnection;
        }

        /**
         * Returns the schema upper-cased and passes null through, so "sales" reads back as
         * "SALES".
         */
        public String getSchemaName() {
            return schemaname==null?null:schemaname.toUpperCase();
        }

        public void setSchemaName(String schemaname) {
            this.schemaname = schemaname;
        }

        public SyncMode getBuildMode() {
            return buildMode;
        }

        public void setBuildMode(SyncMode buildMode) {
            this.buildMode = buildMode;
        }

        /**
         * Upper-cases the stored name with no null check, so tableName must be set before any
         * table-name lookup, including compareEndNode.
         */
        public String getTableName() {
            return tableName.toUpperCase();
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }


        public List<Entity> getNaturalKeyColumns() {
            return naturalKeyColumns;
        }

        public void setNaturalKeyColumns(List<Entity> naturalKeyColumns) {
            this.naturalKeyColumns = naturalKeyColumns;
        }

        public Entity resolveOutputEntityByName(AzureDWNode node, String name) {
            return node.getOutputEntityByInputEntityName(name);
        }

        /**
         * Checks build mode, table and schema first, then natural keys, then each optional detail.
         * Each detail is wrapped in checkingField and fieldChecked, so its messages are attributed
         * to that sub-field.
         */
        public void resolveReferences(Validator validator, AzureDWNode node, Severity severity) {

            validator.checkNotNull(buildMode, String.format("Available build options are %s . Build mode", Arrays.asList(SyncMode.values())));
            validator.checkNotNull(tableName, TABLE_NAME, Severity.LOW);
            validator.checkNotNull(schemaname, SCHEMA_NAME, Severity.LOW);

            // With no natural keys the failure is reported and naturalKeyColumns is not assigned;
            // otherwise names are resolved the same way as indexing columns, skipping unknown or
            // excluded ones.
            if (validator.checkState(naturalKeyProp != null && naturalKeyProp.size() > 0, NATURAL_KEY,
                    "No natural keys found!")) {
                naturalKeyColumns = Lists.newArrayListWithCapacity(naturalKeyProp.size());
                validator.checkingField(NATURAL_KEY);
                for (int i = 0; i < naturalKeyProp.size(); i++) {
                    String columnName = naturalKeyProp.get(i);
                    Entity c = resolveOutputEntityByName(node, columnName.toLowerCase());
                    if (validator.checkState(c != null && !c.shouldExclude(), NATURAL_KEY,
                            String.format("Natural key column %s not found or excluded!", columnName), severity)) {
                        naturalKeyColumns.add(c);
                    }
                }
            }
            if (indexingDetails != null) {
                validator.checkingField(INDEXING_DETAILS);
                indexingDetails.resolveReferences(validator, node, severity);
                validator.fieldChecked();
            }
            if (distributionDetails != null) {
                validator.checkingField(DISTRIBUTION_DETAILS);
                distributionDetails.resolveReferences(validator, node, severity);
                validator.fieldChecked();
            }
            if (partitionDetails != null) {
                validator.checkingField(PARTITION_DETAILS);
                partitionDetails.resolveReferences(validator, node, severity);
                validator.fieldChecked();
            }
        }

    }

    /**
     * These four getters go through the top-level connection, which stays null unless
     * setAzureDWDataConnection was called.
     */
    public String getServerName() {
        return azureDWDataConnection.getServerName();
    }

    public String getWarehouse() {
        return azureDWDataConnection.getWarehouse();
    }

    public String getUserName() {
        return azureDWDataConnection.getUserName();
    }

    /**
     * Returns the password exactly as stored from JSON, not the decrypted value used in the URL.
     */
    public String getPasswordName() {
        return azureDWDataConnection.getPassword();
    }


    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void validate() throws Exception{
        validateColumnDatatypes();
    }

    /**
     * Scans every entry before deciding, logging each offending column, then throws a single
     * exception. Matching is a prefix test on the lower-cased type, so "ARRAY<string>" and
     * "Map<string,int>" both count, while "string" passes.
     */
    public void validateColumnDatatypes() throws Exception {
        boolean hasUnsupportedColumn = false;
        String[] unSupportedColumns = new String[]{"array", "struct", "map"};
        for(Map.Entry<String, String> entry: columnMap.entrySet()){
            // The lower-cased value is kept only for the debug log; the test below lower-cases
            // again.
            String val = entry.getValue().toLowerCase();
            if(StringUtils.startsWithAny(entry.getValue().toLowerCase(), unSupportedColumns)) {
                hasUnsupportedColumn = true;
                LOGGER.debug("Unsupported column: {}, datatype: {}", entry.getKey(), val);
            }
        }

        if(hasUnsupportedColumn) {
            throw new Exception(Arrays.asList(unSupportedColumns) + " data types are not supported. Please check pipeline.");
        }

    }

    @Override
    public String getSchemaName() {
        return properties.getSchemaName();
    }

    @Override
    public String getTableName() {
        return properties.getTableName();
    }

    /**
     * The node is never injected and has no reference node.
     */
    @Override
    public boolean isInjected() {
        return false;
    }

    @Override
    public PipelineNode getReference() {
        return null;
    }

    /**
     * Reads and writes the build mode directly on properties, so properties must be non-null for
     * both.
     */
    @Override
    public SyncMode getSyncMode() {
        return properties.buildMode;
    }

    public void setSyncMode(SyncMode syncMode) {
        properties.buildMode = syncMode;
    }

    @Override
    public boolean addAuditColumns() {
        return true;
    }

    @Override
    public boolean updateRowCount(JobContext jobContext) {
        // Whether the target row count is updated depends only on the job configuration flag.
        return jobContext.getJobConf().pipelineTargetRowCountEnabled();
    }

    /**
     * Null until Properties.resolveReferences has resolved at least one natural key list.
     */
    public List<Entity> getNaturalKeyColumns() {
       return properties.getNaturalKeyColumns();
    }

    public String getURL() {
        String jdbcUrl= String.format("jdbc:sqlserver://%s:1433;database=%s;user=%s;password=%s;%s",
                properties.azureDWDataConnection.getServerName(),
                properties.azureDWDataConnection.getWarehouse(),
                properties.azureDWDataConnection.getUserName(),
                properties.azureDWDataConnection.getDecryptedPassword(),
                StringUtils.defaultString(properties.azureDWDataConnection.getJdbcparams()));
        return jdbcUrl;
    }

    /**
     * Assumes indexing_details was supplied; properties.indexingDetails is dereferenced directly.
     */
    public IndexingType getIndexingType() {
        return properties.indexingDetails.getIndexingType();
    }

    /**
     * Uses the given names of the resolved entities, joined with commas and no spaces, e.g.
     * "id,created_at".
     */
    public String getIndexingColumns() {
        List<String> indexing_Column_List = new ArrayList<>();
        for (Entity entity : properties.indexingDetails.getIndexingColumns()) {
            indexing_Column_List.add(entity.getGivenName());
        }
        String index_Columns = String.join(",", indexing_Column_List);
        return index_Columns;
    }

    /**
     * For clustered with columns id and dt this gives "CLUSTERED INDEX(id,dt)", and heap gives
     * "HEAP". Any other type leaves sql null, which getTableOptions then drops.
     */
    public String getIndexingSql() {
        LOGGER.info("indexing type is : {}",properties.indexingDetails.getIndexingType().name());
        List<String> indexingColumnList = new ArrayList<>();
        String sql = null;
        if (properties.indexingDetails.getIndexingType() == IndexingType.clustered
                ) {
            for (Entity entity : properties.indexingDetails.getIndexingColumns()) {
                indexingColumnList.add(entity.getGivenName());
            }
            String indexColumns = String.join(",", indexingColumnList);
            sql = String.format("%s INDEX(%s)", properties.indexingDetails.getIndexingType().name().toUpperCase(), indexColumns);
        } else if(properties.indexingDetails.getIndexingType() == IndexingType.heap){
            sql = String.format("%s", properties.indexingDetails.getIndexingType().name().toUpperCase());
        }else if(properties.indexingDetails.getIndexingType() == IndexingType.clustered_column_store){
            sql = "CLUSTERED COLUMNSTORE INDEX";
        }
        LOGGER.info("indexing sql is {} : ", sql);
        return sql;
    }

    /**
     * For hash with a resolved column "id" this gives "DISTRIBUTION = HASH(id)"; every other type
     * gives the bare keyword, e.g. "DISTRIBUTION = ROUND_ROBIN". The hash branch needs hashColumn
     * to have been resolved.
     */
    public String getDistributionSql() {
        LOGGER.info("distribution type is : {}", properties.distributionDetails.getDistribution().toString());
        String sql = null;
        if (properties.distributionDetails.getDistribution() == DistributionType.hash) {
            String hashColumnName = properties.distributionDetails.getHashColumn().getGivenName();
            sql = String.format("DISTRIBUTION = %s(%s)", properties.distributionDetails.getDistribution().toString(), hashColumnName);
        } else {
            sql = String.format("DISTRIBUTION = %s", properties.distributionDetails.getDistribution().toString());
        }
        return sql;
    }

    /**
     * With column "dt", range right and boundary values "1,2" this gives "PARTITION (dt RANGE
     * right FOR VALUES(1,2))". It needs the partition column resolved and the range set.
     */
    public String getPartitionSql() {
        String partitionColumnName = properties.partitionDetails.getPartitionColumn().getGivenName();
        String boundaryValues = properties.partitionDetails.getBoundaryValues();
        String sql = String.format("PARTITION (%s RANGE %s FOR VALUES(%s))", partitionColumnName, properties.partitionDetails.getPartitionRange().name(), boundaryValues);
        return sql;
    }

    /**
     * Dereferences partitionDetails directly, so it only works when partition_details was
     * supplied.
     */
    public boolean isPartitionDetailsExists(){
        if (properties.partitionDetails.getPartitionColumnProp()!=null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Builds up to three clauses in fixed order: indexing, distribution, then partition when
     * configured. With no detail objects at all, the result is "CLUSTERED COLUMNSTORE
     * INDEX,DISTRIBUTION = ROUND_ROBIN".
     */
    public String getTableOptions() {
        List<String> tableOptionList = new ArrayList<>();
        // Custom index SQL is used for heap or columnstore, or whenever indexing column names were
        // given; otherwise the columnstore default applies.
        if(properties.indexingDetails != null && (properties.indexingDetails.getIndexingType() == IndexingType.heap
                || properties.indexingDetails.getIndexingType() == IndexingType.clustered_column_store
                || (properties.indexingDetails.getIndexingColumnProp() != null
                && !properties.indexingDetails.getIndexingColumnProp().isEmpty()))){
            String indexingSql = getIndexingSql();
            if (indexingSql != null) {
                tableOptionList.add(indexingSql);
            }
        }else{
            tableOptionList.add("CLUSTERED COLUMNSTORE INDEX"); //default clustered columnstore if user has not selected indexing column
        }

        // The configured distribution is used unless it is absent or is hash without a column
        // name; those two cases fall back to round robin.
        if (properties.distributionDetails != null
                && (properties.distributionDetails.getDistribution() != DistributionType.hash
                || StringUtils.isNotEmpty(properties.distributionDetails.getHashColumnProp()))){
            String distributionSql = getDistributionSql();
            tableOptionList.add(distributionSql);
        }else{
            tableOptionList.add("DISTRIBUTION = ROUND_ROBIN");  //default distribution when no hash column is given
        }

        // The partition clause is added only when a partition column name was configured; there is
        // no default partition.
        if(properties.partitionDetails != null && properties.partitionDetails.getPartitionColumnProp()!=null){
            String partitionSql = getPartitionSql();
            tableOptionList.add(partitionSql);
        }
        // Clauses are joined with a bare comma and no space.
        String tableOptionsSql = String.join(",", tableOptionList);
        return tableOptionsSql;
    }

    public java.util.Properties getAzureDWConnectionProp() {
        return properties.azureDWDataConnection.getConnectionProperties();
    }

    @Override
    public boolean isIntermediate() {
        return false;
    }

    public String getStagingTableName() {
        return properties.azureDWDataConnection.getStagingTableName();
    }

    public Map<String, String> getColumnMap() {
        return columnMap;
    }

    public void setColumnMap(Map<String, String> columnMap) {
        this.columnMap = columnMap;
    }

    /**
     * Stores the pipeline id and context before validation, then resolves every property under the
     * "properties" field context. All column lookups are reported at LOW severity, and properties
     * must be non-null.
     */
    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        this.pipelineId = jobContext.getPipelineId();
        this.jobContext = jobContext;

        validator.checkingField("properties");
        properties.resolveReferences(validator, this, Severity.LOW);
        validator.fieldChecked();

    }

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // Uses this node's own output entities, not the parents'. Every non-excluded entity is
        // appended to outputEntitiesUsed without clearing it first.
        this.outputEntities.stream().filter(c -> !c.shouldExclude()).forEach(c -> outputEntitiesUsed.add(c));
        LOGGER.debug("Node Id {}, Columns Used {}", getId(), outputEntitiesUsed);
    }

    /**
     * No property entities are looked up by id here; any id returns null.
     */
    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    /**
     * databaseName is ignored. The match uses exact, case-sensitive equals against the upper-cased
     * schema and table names, so "sales" never matches a stored "SALES"; schemaName must be
     * non-null.
     */
    @Override
    public boolean compareEndNode(String databaseName, String schemaName, String tableName) {
        if(schemaName.equals(getSchemaName())&&tableName.equals(getTableName())){
            return true;
        }
        return false;
    }
}
