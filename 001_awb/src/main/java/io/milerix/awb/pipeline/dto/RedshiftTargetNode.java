/*
 * Describes a pipeline target that loads into a Redshift table, bound from JSON and checked before
 * a job runs. resolveReferences is the entry point: it decides whether the target table must be
 * treated as absent by looking it up in the metastore, keeps the job context, and hands off to
 * Properties. Properties validates its own fields, resolves natural and sort key names against the
 * node's output entities, and, for batch jobs only, checks and decrypts the connection. Getters
 * such as getSecretAccessKey and getJDBCDriverName read state filled by that pass, so they should
 * be called after it. validate separately rejects columns whose datatype begins with a nested type
 * name.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.builder.MetastoreGeneratorFactory;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.encryption.EncryptionUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A load target whose settings live in the nested Properties object, with connection details one
 * level further down in RedshiftDataConnection.
 */
public class RedshiftTargetNode extends LoadTarget {

    private final static Logger LOGGER = LoggerFactory.getLogger(RedshiftTargetNode.class);
    public final String JDBC_DRIVER_CLASS = "com.amazon.redshift.jdbc42.Driver";
    /**
     * Read by validateColumnDatatypes; it is set from outside through setColumnMap and must be
     * non-empty to be checked meaningfully.
     */
    private Map<String, String> columnMap; // column name, datatype
    /**
     * Computed by resolveReferences: true when the table is declared existing, or when the
     * metastore already holds a non-crawling entry for it; false otherwise.
     */
    public boolean tableExists;
    /**
     * Assigned in resolveReferences and excluded from JSON; getJDBCDriverName reads the driver
     * name through it.
     */
    @JsonIgnore
    public JobContext jobContext;
    /**
     * Copied from the job context in resolveReferences and kept out of JSON.
     */
    @JsonIgnore
    private String pipelineId;
    /**
     * Bound from JSON; nearly every getter on this node dereferences it, so it must be present
     * once deserialization ends.
     */
    public Properties properties;

    public RedshiftTargetNode.Properties getProperties() {
        return properties;
    }

    public void setProperties(RedshiftTargetNode.Properties properties) {
        this.properties = properties;
    }

    /**
     * Reads the driver name from the job configuration, so it depends on jobContext having been
     * assigned by resolveReferences.
     */
    public String getJDBCDriverName() {
        return jobContext.getJobConf().getRedshiftJDBCDriverName();
    }

    public void validate() throws Exception {
        validateColumnDatatypes();
    }

    /**
     * Every entry is checked before failing, so each offending column is logged at debug level.
     * Only one exception is thrown, listing the three prefixes rather than the columns. The test
     * is a case-insensitive prefix match: "ARRAY<int>" becomes "array<int>" and matches "array",
     * and any type starting with "map" matches as well.
     */
    public void validateColumnDatatypes() throws Exception {
        boolean hasUnsupportedColumn = false;
        String[] unSupportedColumns = new String[]{"array", "struct", "map"};
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            String val = entry.getValue().toLowerCase();
            if (StringUtils.startsWithAny(entry.getValue().toLowerCase(), unSupportedColumns)) {
                hasUnsupportedColumn = true;
                LOGGER.debug("Unsupported column: {}, datatype: {}", entry.getKey(), val);
            }
        }
        if (hasUnsupportedColumn) {
            // The message renders the list as "[array, struct, map] data types are not supported.
            // Please check pipeline."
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

    public String getDatabaseName() {
        return properties.getRedshiftDataConnection().getDatabaseName();
    }

    public String getAccessKeyId() {
        return properties.getRedshiftDataConnection().getAccessKeyId();
    }

    public String getSecretAccessKey() {
        // Returns the decrypted value, which stays null unless resolveRedshiftDataConnection ran
        // for a batch job and an encrypted key was present.
        return properties.getRedshiftDataConnection().getDecryptedSecretAccessKey();
    }

    public String getS3BucketName() {
        return properties.getRedshiftDataConnection().getS3BucketName();
    }

    @Override
    public boolean isInjected() {
        return false;
    }

    @Override
    public SinkVertex getReference() {
        return null;
    }

    @Override
    public SyncMode getSyncMode() {
        return properties.buildMode;
    }

    /**
     * Writes through to properties, so properties must already be set.
     */
    public void setSyncMode(SyncMode syncMode) {
        this.properties.buildMode = syncMode;
    }

    @Override
    public boolean addAuditColumns() {
        return true;
    }

    @Override
    public boolean updateRowCount(JobContext jobContext) {
        // Row count updates follow the job configuration switch rather than being fixed per node.
        return jobContext.getJobConf().pipelineTargetRowCountEnabled();
    }

    public List<Entity> getNaturalKeyColumns() {
        return properties.getNaturalKeyColumns();
    }

    @Override
    public boolean isIntermediate() {
        return false;
    }

    public String getStagingTableName() {
        return properties.getStagingTableName();
    }

    public Map<String, String> getColumnMap() {
        return columnMap;
    }

    public void setColumnMap(Map<String, String> columnMap) {
        this.columnMap = columnMap;
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        tableExists = true;
        if (!properties.isExisting()) {
            // The generator is chosen for this node and context; its converted table is the key
            // used for the metastore lookup.
            MetaStoreObjectGenerator tableGenerator = MetastoreGeneratorFactory.getMetastoreGenerator(this, jobContext);
            PipelineTableEntity convertedTable = tableGenerator.getConvertedTable();
            TableDAO tableRepository = MetadataAccessFactory.getTable();
            String tableId = tableRepository.findTable(convertedTable);
            if (tableId != null) {
                PipelineTableEntity pipelineTableEntity = MetadataAccessFactory.getTable().getOne(tableId);
                //a table that is still being crawled is treated as not existing
                if (pipelineTableEntity.getState().equals(PipelineTableEntity.PIPELINE_TABLE_STATE_CRAWLING)) {
                    tableExists = false;
                }
            } else if (tableId == null) {
                tableExists = false;
            }
            LOGGER.info("table id in metastore :{}", tableId);
        }
        this.pipelineId = jobContext.getPipelineId();
        this.jobContext = jobContext;
        // checkingField and fieldChecked bracket the nested checks so their messages are reported
        // under "Properties"; Severity.LOW is passed down for key columns that cannot be resolved.
        validator.checkingField("Properties");
        properties.resolveReferences(validator, this, Severity.LOW);
        validator.fieldChecked();
    }

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // The parents argument is not consulted: every output entity not marked excluded counts as
        // used, in the order outputEntities holds them.
        outputEntities.stream().filter(c -> !c.shouldExclude()).forEach(outputEntitiesUsed::add);
        LOGGER.debug("Node Id {}, Columns Used {}", getId(), outputEntitiesUsed);
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public boolean compareEndNode(String databaseName, String schemaName, String tableName) {
        if (schemaName.equals(this.getSchemaName()) && tableName.equals(this.getTableName())) {
            return true;
        }
        return false;
    }

    /**
     * JSON-bound settings for the target. The raw key name lists are resolved into Entity lists by
     * resolveReferences, and the staging table name is derived there too.
     */
    public static class Properties {
        private static final String BUILD_MODE = "build_mode";
        private static final String TABLE_NAME = "table_name";
        private static final String SCHEMA_NAME = "schema_name";
        private static final String NATURAL_KEY = "natural_key";
        private static final String DATA_CONNECTION_PROPERTIES = "data_connection_properties";
        private static final String SORT_STYLE = "sort_style";
        private static final String SORT_KEY = "sort_keys";
        private static final String DISTRIBUTION_STYLE = "dist_style";
        private static final String DISTRIBUTION_KEY = "dist_key";
        private static final String IS_EXISTING_KEY = "is_existing_table";
        private static final String COMPUTE_STATS = "compute_stats";

        @JsonProperty(DATA_CONNECTION_PROPERTIES)
        private RedshiftDataConnection redshiftDataConnection;

        @JsonProperty(BUILD_MODE)
        private SyncMode buildMode;

        @JsonProperty(TABLE_NAME)
        private String tableName;

        @JsonProperty(SCHEMA_NAME)
        private String schemaName;

        /**
         * Raw natural key column names as given in JSON; naturalKeyColumns holds the entities they
         * resolve to.
         */
        @JsonProperty(NATURAL_KEY)
        private List<String> naturalKeyProp;
        @JsonIgnore
        private List<Entity> naturalKeyColumns;

        @JsonProperty(DISTRIBUTION_STYLE)
        private String distStyle;

        @JsonProperty(DISTRIBUTION_KEY)
        private String distKey;

        @JsonProperty(SORT_STYLE)
        private String sortStyle;

        /**
         * Raw sort key column names; sortKeyColumns stays null unless resolveReferences resolves
         * them.
         */
        @JsonProperty(SORT_KEY)
        private List<String> sortKeyProp;
        @JsonIgnore
        private List<Entity> sortKeyColumns;

        /**
         * Declares the target table as already present, which skips the metastore lookup in the
         * node and the distribution and sort checks unless the build mode is OVERWRITE.
         */
        @JsonProperty(IS_EXISTING_KEY)
        private boolean isExisting;

        @JsonProperty(COMPUTE_STATS)
        private boolean computeStats;

        /**
         * Derived in resolveReferences and kept out of JSON.
         */
        @JsonIgnore
        private String stagingTableName;

        public String getStagingTableName() {
            return stagingTableName;
        }

        public void setStagingTableName(String stagingTableName) {
            this.stagingTableName = stagingTableName;
        }

        public RedshiftDataConnection getRedshiftDataConnection() {
            return redshiftDataConnection;
        }

        public void setRedshiftDataConnection(RedshiftDataConnection redshiftDataConnection) {
            this.redshiftDataConnection = redshiftDataConnection;
        }

        public SyncMode getBuildMode() {
            return buildMode;
        }

        public void setBuildMode(SyncMode buildMode) {
            this.buildMode = buildMode;
        }

        public String getTableName() {
            // Lowercased on every read so comparisons and derived names use one case, while the
            // stored value keeps its original case.
            return tableName == null ? null : tableName.toLowerCase();
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getSchemaName() {
            return schemaName == null ? null : schemaName.toLowerCase();
        }

        public void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }

        public List<Entity> getNaturalKeyColumns() {
            return naturalKeyColumns;
        }

        public void setNaturalKeyColumns(List<Entity> naturalKeyColumns) {
            this.naturalKeyColumns = naturalKeyColumns;
        }

        public String getDistStyle() {
            return distStyle;
        }

        public void setDistStyle(String distStyle) {
            this.distStyle = distStyle;
        }

        public String getDistKey() {
            return distKey;
        }

        public void setDistKey(String distKey) {
            this.distKey = distKey;
        }

        public String getSortStyle() {
            return sortStyle;
        }

        public void setSortStyle(String sortStyle) {
            this.sortStyle = sortStyle;
        }

        public List<String> getSortKeyProp() {
            return sortKeyProp;
        }

        public void setSortKeyProp(List<String> sortKeyProp) {
            this.sortKeyProp = sortKeyProp;
        }

        public List<Entity> getSortKeyColumns() {
            return sortKeyColumns;
        }

        public void setSortKeyColumns(List<Entity> sortKeyColumns) {
            this.sortKeyColumns = sortKeyColumns;
        }

        public boolean isExisting() {
            return isExisting;
        }

        public void setExisting(boolean existing) {
            isExisting = existing;
        }

        public boolean isComputeStats() {
            return computeStats;
        }

        public void setComputeStats(boolean computeStats) {
            this.computeStats = computeStats;
        }

        public Entity resolveOutputEntityByName(RedshiftTargetNode node, String name) {
            // Looks the name up among the node's output entities by input entity name; callers
            // pass it already lowercased.
            return node.getOutputEntityByInputEntityName(name);
        }

        public void resolveReferences(Validator validator, RedshiftTargetNode node, Severity severity) {
            // Build mode, table and schema name are checked first; the build mode message lists
            // every SyncMode value so the user sees the allowed options.
            validator.checkNotNull(buildMode, String.format("Available build options are %s . Build mode", Arrays.asList(SyncMode.values())));
            validator.checkNotNull(tableName, TABLE_NAME, Severity.HIGH);
            validator.checkNotNull(schemaName, SCHEMA_NAME, Severity.HIGH);
            // Built from the lowercased table name, so "Orders" gives "orders_STAGING_TEMP"; it is
            // written back through the node's own properties.
            String stagingTableName = node.getProperties().getTableName() + "_STAGING_TEMP";
            node.getProperties().setStagingTableName(stagingTableName);
            validator.checkNotNull(isExisting, IS_EXISTING_KEY);
            validator.checkNotNull(computeStats, COMPUTE_STATS);

            // Natural keys are mandatory. Each name is lowercased, resolved, and kept only if
            // found and not excluded. A failing name is reported with the passed severity and
            // dropped, so ["ID", "gone"] can leave a list with only the id entity.
            if (validator.checkState(naturalKeyProp != null && naturalKeyProp.size() > 0, NATURAL_KEY, "No natural keys found!")) {
                // Sized to the raw list, though it may end up shorter when names fail to resolve.
                naturalKeyColumns = Lists.newArrayListWithCapacity(naturalKeyProp.size());
                validator.checkingField(NATURAL_KEY);
                for (int i = 0; i < naturalKeyProp.size(); i++) {
                    String columnName = naturalKeyProp.get(i);
                    Entity c = resolveOutputEntityByName(node, columnName.toLowerCase());
                    if (validator.checkState(c != null && !c.shouldExclude(), NATURAL_KEY, String.format("Natural key column %s not found or excluded!", columnName), severity)) {
                        naturalKeyColumns.add(c);
                    }
                }
                validator.fieldChecked();
            }
            // Distribution and sort layout only matter when the table is created or rebuilt, that
            // is, when it is not declared existing or the mode is OVERWRITE.
            if (!isExisting || SyncMode.OVERWRITE.equals(buildMode)) {
                validator.checkNotNull(distStyle, DISTRIBUTION_STYLE);
                // A distribution key is required only when the style is exactly "key"; the
                // comparison is case-sensitive.
                if (distStyle != null && distStyle.equals("key")) {
                    validator.checkNotNull(distKey, DISTRIBUTION_KEY);
                }

                // Sort keys are resolved only when a sort style is given. In that case at least
                // one key is required, and each is handled like a natural key.
                if (sortStyle != null && validator.checkState(sortKeyProp != null && sortKeyProp.size() > 0, SORT_KEY, "No sort keys found!")) {
                    sortKeyColumns = Lists.newArrayListWithCapacity(sortKeyProp.size());
                    validator.checkingField(SORT_KEY);
                    for (int i = 0; i < sortKeyProp.size(); i++) {
                        String columnName = sortKeyProp.get(i);
                        Entity c = resolveOutputEntityByName(node, columnName.toLowerCase());
                        if (validator.checkState(c != null && !c.shouldExclude(), SORT_KEY, String.format("sort key column %s not found or excluded!", columnName), severity)) {
                            sortKeyColumns.add(c);
                        }
                    }
                    validator.fieldChecked();
                }
            }

            // The configured job type is uppercased and mapped with Enum.valueOf, which throws
            // IllegalArgumentException for a name with no matching constant. Only AWB_BATCH jobs
            // check and decrypt the connection.
            if (JobType.valueOf(JobConf.getInstance().getAwbJobType().toUpperCase()) == JobType.AWB_BATCH) {
                resolveRedshiftDataConnection(validator, redshiftDataConnection);
            }
        }

        /**
         * Reports each missing connection field through the validator rather than stopping at the
         * first. It returns early only when the connection itself is null, since every later check
         * dereferences it.
         */
        private void resolveRedshiftDataConnection(Validator validator, RedshiftDataConnection redshiftDataConnection) {
            validator.checkState(redshiftDataConnection != null, "Redshift data connection can not be null");
            if (redshiftDataConnection == null) {
                return;
            }
            validator.checkState(redshiftDataConnection.getEndpoint() != null, "Redshift end point url can not be null");
            validator.checkState(redshiftDataConnection.getUserName() != null, "Redshift user name can not be null");
            validator.checkState(redshiftDataConnection.getEncryptedPassword() != null, "Redshift user password can not be null");
            validator.checkState(redshiftDataConnection.getDatabaseName() != null, "Redshift database can not be null");
            validator.checkState(redshiftDataConnection.getS3BucketName() != null, "Redshift s3 bucket name not be null");
            validator.checkState(redshiftDataConnection.getS3BucketRegion() != null, "Redshift s3 bucket region can not be null");
            // Decryption runs only after the field checks above, so the decrypted password and key
            // exist only for batch jobs that reach this point. A missing password is left to the
            // check's error; the secret access key is optional: when it is absent, the decrypted
            // value stays null.
            if (redshiftDataConnection.getEncryptedPassword() != null) {
                String decryptedPassword = EncryptionUtil.decryptPassword(redshiftDataConnection.getEncryptedPassword());
                redshiftDataConnection.setDecryptedPassword(decryptedPassword);
            }
            if (redshiftDataConnection.getEncryptedSecretAccessKey() != null) {
                String decryptedSecretKey = EncryptionUtil.decryptPassword(redshiftDataConnection.getEncryptedSecretAccessKey());
                redshiftDataConnection.setDecryptedSecretAccessKey(decryptedSecretKey);
            }

        }

    }

    /**
     * String keys for layout and load options; none of them is read in the code shown here.
     */
    public static class RedShiftConstants {

        public static final String DISTRIBUTION_STYLE = "diststyle";

        public static final String SORT_KEY_SPEC = "sortkeyspec";

        public static final String DISTRIBUTION_KEY = "distkey";

        public static final String URL = "url";

        public static final String TEMP_DIR = "tempdir";

        public static final String DB_TABLE = "dbtable";

        public static final String POST_ACTIONS = "postactions";

        public static final String FORWARD_SPARK_S3_CREDENTIALS = "forward_spark_s3_credentials";

        public static final String TEMP_FORMAT = "tempformat";

    }

    /**
     * Connection details bound from JSON. The password and secret access key arrive encrypted;
     * their decrypted counterparts are filled by resolveRedshiftDataConnection and are marked
     * JsonIgnore, so Jackson never writes them out.
     */
    public static class RedshiftDataConnection {

        public static final String USER_KEY = "username";

        public static final String PASSWORD_KEY = "password";

        public static final String ENDPOINT_KEY = "end_point";

        public static final String DATABASE_KEY = "database_name";

        public static final String ACCESS_KEY_ID = "access_key_id";

        public static final String SECRET_ACCESS_KEY = "secret_access_key";

        public static final String S3_BUCKET_KEY = "s3_bucket_name";

        public static final String S3_BUCKET_REGION = "s3_bucket_region";

        public static final String ADDITIONAL_PARAMS = "additional_params";

        @JsonIgnore
        private java.util.Properties connectionProperties = new java.util.Properties();

        @JsonProperty(USER_KEY)
        private String userName;

        /**
         * Bound to the "password" JSON key, but it holds the encrypted form; decryptedPassword
         * carries the plain value.
         */
        @JsonProperty(PASSWORD_KEY)
        private String encryptedPassword;

        @JsonIgnore
        private String decryptedPassword;

        @JsonProperty(ENDPOINT_KEY)
        private String endpoint;

        @JsonProperty(DATABASE_KEY)
        private String databaseName;

        @JsonProperty(ACCESS_KEY_ID)
        private String accessKeyId;

        /**
         * Bound to "secret_access_key" but holds the encrypted form; it may be absent, in which
         * case no decryption happens.
         */
        @JsonProperty(SECRET_ACCESS_KEY)
        private String encryptedSecretAccessKey;

        @JsonProperty(S3_BUCKET_KEY)
        private String s3BucketName;

        @JsonProperty(S3_BUCKET_REGION)
        private String s3BucketRegion;

        /**
         * Kept as one raw string; it is not parsed in the code shown here.
         */
        @JsonProperty(ADDITIONAL_PARAMS)
        private String additionalParams;

        @JsonIgnore
        private String decryptedSecretAccessKey;

        public java.util.Properties getConnectionProperties() {
            return connectionProperties;
        }

        public void setConnectionProperties(java.util.Properties connectionProperties) {
            this.connectionProperties = connectionProperties;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getEncryptedPassword() {
            return encryptedPassword;
        }

        public void setEncryptedPassword(String encryptedPassword) {
            this.encryptedPassword = encryptedPassword;
        }

        public String getDecryptedPassword() {
            return decryptedPassword;
        }

        public void setDecryptedPassword(String decryptedPassword) {
            this.decryptedPassword = decryptedPassword;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getDatabaseName() {
            return databaseName;
        }

        public void setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public String getEncryptedSecretAccessKey() {
            return encryptedSecretAccessKey;
        }

        public void setEncryptedSecretAccessKey(String encryptedSecretAccessKey) {
            this.encryptedSecretAccessKey = encryptedSecretAccessKey;
        }

        public String getS3BucketName() {
            return s3BucketName;
        }

        public void setS3BucketName(String s3BucketName) {
            this.s3BucketName = s3BucketName;
        }

        public String getS3BucketRegion() {
            // Lowercased on read, like the schema and table names, while the stored value keeps
            // its case.
            return s3BucketRegion == null ? null : s3BucketRegion.toLowerCase();
        }

        public void setS3BucketRegion(String s3BucketRegion) {
            this.s3BucketRegion = s3BucketRegion;
        }

        public String getAdditionalParams() {
            return additionalParams;
        }

        public void setAdditionalParams(String additionalParams) {
            this.additionalParams = additionalParams;
        }

        public String getDecryptedSecretAccessKey() {
            return decryptedSecretAccessKey;
        }

        public void setDecryptedSecretAccessKey(String decryptedSecretAccessKey) {
            this.decryptedSecretAccessKey = decryptedSecretAccessKey;
        }
    }

}
