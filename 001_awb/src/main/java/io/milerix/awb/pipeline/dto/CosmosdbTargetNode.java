/*
 * Describes a pipeline target that loads rows into a Cosmos DB collection, with endpoint, key,
 * database, collection, partition key, unique keys and throughput read from JSON. The node's
 * resolveReferences records the pipeline id and then has Properties validate the settings. The
 * build mode must be set, and connection settings are checked only when present. APPEND forbids an
 * output column named id while MERGE requires one, and unique keys must not repeat after
 * lower-casing. Schema and table names map to database and collection, which compareEndNode
 * matches against, and every non-excluded output column counts as used.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosmosdbTargetNode extends LoadTarget{

    private final static Logger LOGGER = LoggerFactory.getLogger(CosmosdbTargetNode.class);

    /**
     * Connection settings under data_connection_properties; connectionProperties is refilled from
     * the two fields on each resolveReferences.
     */
    public static class CosmosDBDataConnection {
        private final static String END_POINT_KEY = "end_point";
        private final static String MASTER_KEY = "master_key";

        @JsonIgnore
        private java.util.Properties connectionProperties = new java.util.Properties();

        @JsonProperty(END_POINT_KEY)
        private String endPoint;

        @JsonProperty(MASTER_KEY)
        private String masterKey;

        public String getEndPoint() {
            return endPoint;
        }

        public void setEndPoint(String end_point) {
            this.endPoint = end_point;
        }

        public String getMasterKey() {
            return masterKey;
        }

        public void setMasterKey(String master_key) {
            this.masterKey = master_key;
        }

        public void resolveReferences(Validator validator, Properties properties) {

            // Absent values are stored as empty strings, since java.util.Properties rejects null
            // values.
            connectionProperties.setProperty(END_POINT_KEY, endPoint != null ? endPoint : "");
            connectionProperties.setProperty(MASTER_KEY, masterKey != null ? masterKey : "");
            validator.checkNotNull(connectionProperties.getProperty(END_POINT_KEY), END_POINT_KEY, Severity.LOW);
            validator.checkNotNull(connectionProperties.getProperty(MASTER_KEY), MASTER_KEY, Severity.LOW);
        }
    }

    public static class Properties{

        private final static String BUILD_MODE = "build_mode";
        private final static String DATABASE_ID_KEY = "database_name";
        private final static String COLLECTION_NAME_KEY = "collection_name";
        private final static String PARTITION_KEY = "partition_key";
        private final static String IS_EXISTING_KEY = "is_existing_collection";
        private final static String DATA_CONNECTION_PROPERTIES = "data_connection_properties";
        private final static String UNIQUE_KEY = "unique_keys";
        private final static String PROVISIONAL_THROUGHPUT_KEY = "provision_throughput";

        @JsonProperty(DATA_CONNECTION_PROPERTIES)
        private CosmosDBDataConnection cosmosDBDataConnection;

        @JsonProperty(BUILD_MODE)
        private SyncMode buildMode;

        @JsonProperty(DATABASE_ID_KEY)
        private String databaseId;

        @JsonProperty(COLLECTION_NAME_KEY)
        private String collectionName;

        @JsonProperty(PARTITION_KEY)
        private String partitionKeyColumn;

        @JsonProperty(UNIQUE_KEY)
        private List<String> uniqueKeyColumns;

        @JsonProperty(PROVISIONAL_THROUGHPUT_KEY)
        private Integer provisionThroughput;

        @JsonProperty(IS_EXISTING_KEY)
        private boolean isExisting;

        /**
         * Seen-set for the duplicate unique-key check, rebuilt on every resolveReferences.
         */
        @JsonIgnore
        private Map<String,String> uniqueKeyMaps;


        public Properties(){
        }

        public boolean isExisting() {
            return isExisting;
        }

        public void setExisting(boolean existing) {
            isExisting = existing;
        }

        public void setDatabaseId(String database_id) {
            this.databaseId = database_id;
        }

        public Integer getProvisionThroughput() {
            return provisionThroughput;
        }

        public void setProvisionThroughput(Integer provision_throughput) {
            this.provisionThroughput = provision_throughput;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public void setCollectionName(String collection_name) {
            this.collectionName = collection_name;
        }

        /**
         * Lower-cases on each read and throws when no partition key was given.
         */
        public String getPartitionKeyColumn() {
            return partitionKeyColumn.toLowerCase();
        }

        public void setPartitionKeyColumn(String partitionKeyColumn) {
            this.partitionKeyColumn = partitionKeyColumn;
        }

        /**
         * Lower-cases the stored list in place on every call, so the list must be mutable; a null
         * list is returned as is.
         */
        public List<String> getUniqueKeyColumns() {
            if (uniqueKeyColumns != null) {
                uniqueKeyColumns.replaceAll(String::toLowerCase);
            }
            return uniqueKeyColumns;
        }

        public void setUniqueKeyColumns(List<String> uniqueKeyColumns) {
            this.uniqueKeyColumns = uniqueKeyColumns;
        }

        public Entity resolveOutputEntityByName(CosmosdbTargetNode node, String name) {
            return node.getOutputEntityByInputEntityName(name);
        }

        public void resolveReferences(final Validator validator, CosmosdbTargetNode node, Severity severity) {
            // The message lists every SyncMode value, so the error shows the valid build options.
            validator.checkNotNull(node.getSyncMode(), String.format("Available build options are %s . Build mode",
                    Arrays.asList(SyncMode.values())));
            validator.checkNotNull(databaseId, DATABASE_ID_KEY, Severity.LOW);

            // Reported if "data_connection_properties" is absent from the JSON, as the object is not
            // created by default.
            if (validator.checkNotNull(cosmosDBDataConnection, DATA_CONNECTION_PROPERTIES, Severity.LOW)) {
                // Errors from the connection checks are reported under data_connection_properties
                // until fieldChecked closes that scope.
                validator.checkingField(DATA_CONNECTION_PROPERTIES);
                cosmosDBDataConnection.resolveReferences(validator, this);
                validator.fieldChecked();
            }

            // APPEND rejects any output column found under the name id, while MERGE below needs
            // one whose given name equals "id" exactly, so a column named "ID" does not satisfy
            // it.
            if(node.getSyncMode() == SyncMode.APPEND) {
                Entity idColumn = node.getOutputEntityByName("id");
                validator.checkState(idColumn == null,
                        "Id column is present for Append mode. Id columns is used only in Merge mode, please remove the Id column");
            }

            if(node.getSyncMode() == SyncMode.MERGE) {
                boolean isValid = false;
                List<Entity> entities = node.getOutputEntities();
                for (Entity entity : entities) {
                    if("id".equals(entity.getGivenName())) {
                        isValid = true;
                        break;
                    }
                }
                validator.checkState(isValid, "id", "Id is mandatory for Merge in Cosmos DB, please add an Id column");
            }

            // Keys are compared after getUniqueKeyColumns lower-cases them, so ["Code", "code"]
            // becomes ["code", "code"] and reports [code]; a key listed three times is reported
            // twice.
            List<String> duplicateKeys = Lists.newArrayList();
            uniqueKeyMaps = Maps.newHashMap();
            if(node.getProperties().getUniqueKeyColumns() != null && node.getProperties().getUniqueKeyColumns().size() > 0) {
                node.getProperties().getUniqueKeyColumns().forEach(uniqueKey -> {
                    if (uniqueKeyMaps.get(uniqueKey) != null) {
                        duplicateKeys.add(uniqueKey);
                    } else {
                        uniqueKeyMaps.put(uniqueKey, uniqueKey);
                    }
                });
                validator.checkState(duplicateKeys.size() == 0, "Duplicate Unique Keys found " + duplicateKeys);
            }
            validator.checkNotNull(collectionName, COLLECTION_NAME_KEY, Severity.LOW);
            validator.checkNotNull(isExisting, IS_EXISTING_KEY);
            validator.checkNotNull(partitionKeyColumn, PARTITION_KEY);
        }
    }

    private Properties properties;

    @JsonIgnore
    private String pipelineId;

    @JsonIgnore
    private boolean isAdditive = false;

    public CosmosdbTargetNode() {
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Both connection getters need data_connection_properties to have been present in the JSON,
     * otherwise they throw.
     */
    public String getEndPoint() {
        return properties.cosmosDBDataConnection.getEndPoint();
    }

    public String getMasterKey() {
        return properties.cosmosDBDataConnection.getMasterKey();
    }

    public Integer getProvisionThroughput() {
        return properties.getProvisionThroughput();
    }

    /**
     * Callers asking this LoadTarget for a schema and table get the database name and collection
     * name.
     */
    @Override
    public String getSchemaName() {
        return properties.databaseId;
    }

    @Override
    public String getTableName() {
        return properties.getCollectionName();
    }

    @Override
    public SyncMode getSyncMode() {
        return properties.buildMode;
    }

    /**
     * Writes into properties, which must already be set.
     */
    public void setSyncMode(SyncMode syncMode) {
        this.properties.buildMode = syncMode;
    }

    /**
     * Fixed answers: no audit columns are added, updateRowCount reports true, there is no
     * reference node, the node is never intermediate and is always an interactive cut point.
     */
    @Override
    public boolean addAuditColumns() {
        return false;
    }

    @Override
    public boolean updateRowCount(JobContext jobContext) {
        return true;
    }

    @Override
    public PipelineNode getReference() {
        return null;
    }

    @Override
    public boolean isIntermediate() {
        return false;
    }

    @Override
    public boolean compareEndNode(String databaseName, String schemaName, String tableName) {

        if(schemaName.equalsIgnoreCase(getSchemaName()) && tableName.equalsIgnoreCase(getTableName())) {
            return true;
        }

        return false;
    }

    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        // Records the pipeline id from the job context, then validates the properties under the
        // "properties" field scope.
        pipelineId = jobContext.getPipelineId();
        validator.checkingField("properties");
        properties.resolveReferences(validator, this, Severity.LOW);
        validator.fieldChecked();
        isAdditive = false;
    }

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        outputEntities.stream()
                .filter(c -> !c.shouldExclude())
                .forEach(outputEntitiesUsed::add);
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
}
