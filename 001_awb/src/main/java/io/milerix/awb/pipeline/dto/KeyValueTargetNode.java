/*
 * Describes a pipeline end node that writes to a key-value table and collects the details needed
 * for the load from JSON. resolveReferences walks the nested KeyStoreProperties, Imposed and
 * KeyStoreDetails objects, and these copy the sync mode, target schema and table, key store table,
 * key name and existence flag onto this node's JsonIgnore fields. In any mode but OVERWRITE it
 * then checks the target table and can switch the node to OVERWRITE, which also makes the job use
 * default low watermarks. Finally it looks up the key column among the node's input entities by
 * the key name.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.configuration.KeyValueTableEntityConfiguration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueTargetNode extends LoadTarget {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyValueTargetNode.class);
    private static final String TYPE_KEY = "type";
    private static final String PROPERTIES_KEY = "properties";

    @JsonProperty(TYPE_KEY)
    private String type;

    @JsonIgnore
    private String imposedSchemaName;

    @JsonIgnore
    private String imposedTableName;

    /**
     * Filled from KeyStoreProperties during resolveReferences, and may then be forced to OVERWRITE
     * by checkTableDetails.
     */
    @JsonIgnore
    private SyncMode syncType;

    @JsonIgnore
    private Entity keyEntity;

    /**
     * Copied from the key store details id; resolveReferences uses it to find keyEntity among the
     * input columns.
     */
    @JsonIgnore
    private String keyName;

    @JsonIgnore
    private boolean isKeyStoreExists;

    @JsonIgnore
    private String KeyStoreTableName;

    /**
     * Reset to false on every resolveReferences call.
     */
    @JsonIgnore
    private boolean isAdditive=false;


    /**
     * Where the key store lives: whether it already exists, its table name, and the id that names
     * the key column.
     */
    public static class KeyStoreDetails {
        private static final String IS_EXISTING_KEY = "is_existing";
        private static final String TABLE_NAME_KEY = "table_name";
        private static final String ID_KEY = "id";

        @JsonProperty(IS_EXISTING_KEY)
        private boolean isExisting;

        @JsonProperty(TABLE_NAME_KEY)
        private String tableName;

        @JsonProperty(ID_KEY)
        private String id;

        public boolean isExisting() {
            return this.isExisting;
        }

        public void setExisting(boolean existing) {
            isExisting = existing;
        }

        public String getTableName() {
            return this.tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Copies the table name, the key column id and the existence flag onto the node; a missing
         * value is reported but still copied, so a null table name or id reaches the node.
         */
        void resolveReferences(Validator validator,KeyValueTargetNode keyValueTargetNode) {
            validator.checkNotNull(isExisting,IS_EXISTING_KEY);
            validator.checkNotNull(tableName,TABLE_NAME_KEY);
            keyValueTargetNode.KeyStoreTableName=tableName;
            validator.checkNotNull(id,ID_KEY);
            keyValueTargetNode.keyName=id;
            validator.checkNotNull(isExisting,IS_EXISTING_KEY);
            keyValueTargetNode.isKeyStoreExists=isExisting;
        }
    }

    public static class KeyStoreProperties {
        private static final String SYNC_TYPE_KEY = "sync_type";
        private static final String IMPOSED_KEY = "imposed";
        private static final String DETAILS_KEY = "keystore_details";

        @JsonProperty(SYNC_TYPE_KEY)
        private SyncMode syncType;

        @JsonProperty(IMPOSED_KEY)
        private Imposed imposed;

        @JsonProperty(DETAILS_KEY)
        private KeyStoreDetails keyStoreDetails;

        @JsonIgnore
        private String pipelineId;

        /**
         * Order matters: the sync mode is copied before the imposed names and details, because
         * checkTableDetails reads the node's sync mode, and the node's schema and table names are
         * already set when the node is passed to the table check. A missing imposed section skips
         * the details and the table check entirely.
         */
        public void resolveReferences(Validator validator, KeyValueTargetNode node, JobContext jobContext) {
            // These three checks use LOW severity, unlike the nested checks on schema and table
            // names.
            validator.checkNotNull(this.syncType, SYNC_TYPE_KEY,Severity.LOW);
            node.syncType = syncType;
            if (validator.checkNotNull(this.imposed, IMPOSED_KEY,Severity.LOW)) {
                this.imposed.resolveImposedReference(validator, node);
                if(validator.checkNotNull(this.keyStoreDetails, DETAILS_KEY,Severity.LOW)) {
                    this.keyStoreDetails.resolveReferences(validator, node);
                    this.checkTableDetails(node, jobContext);
                }
            }

            // Set even when validation failed earlier in this method.
            this.pipelineId = jobContext.getPipelineId();
        }


        /**
         * In OVERWRITE mode nothing is checked. Otherwise, because checkConfigurations returns
         * true for any configuration, tableMatch stays false only when the table does not exist,
         * and only then does the switch to OVERWRITE happen.
         */
        private void checkTableDetails(KeyValueTargetNode node, JobContext jobContext) {
            if (!node.isOverwriteMode()) {
                List<String> originalColumnNames = Lists.newArrayList();
                boolean tableMatch = false;
                if (AwbUtil.checkTableExists(jobContext, node)) {
                    // The column names read into this list are not used further in this method.
                    AwbUtil.getTableColumns(jobContext, node, originalColumnNames);
                    KeyValueTableEntityConfiguration oldConfiguration = AwbMetastoreUtil.getKeyValueTableConfiguration(node);
                    tableMatch = node.checkConfigurations(oldConfiguration);
                }

                if (!tableMatch) {
                    LOGGER.info("Properties for {} have changed, switching to OVERWRITE mode!", node.getName());
                    // Both copies of the sync mode are changed, the node's here and the
                    // properties' own in overrideSyncModeToOverwrite, so getSyncMode and
                    // getKeyStoreProperties().getSyncType() agree afterwards.
                    node.setSyncType(SyncMode.OVERWRITE);
                    this.overrideSyncModeToOverwrite(jobContext);
                }
            }
        }

        private void overrideSyncModeToOverwrite(JobContext jobContext) {
            this.syncType = SyncMode.OVERWRITE;
            LOGGER.warn("Using default low watermarks!");
            // Tells the job context to use default low watermarks once the node is rewritten in
            // OVERWRITE mode.
            jobContext.useDefaultLowWatermark(true);
        }

        public Imposed getImposed() {
            return this.imposed;
        }

        public void setImposed(Imposed imposed) {
            this.imposed = imposed;
        }

        public SyncMode getSyncType() {
            return this.syncType;
        }

        public void setSyncType(SyncMode syncType) {
            this.syncType = syncType;
        }

        public KeyStoreDetails getDetails() {
            return this.keyStoreDetails;
        }

        public void setDetails(KeyStoreDetails details) {
            this.keyStoreDetails = details;
        }
    }

    /**
     * Returns true for any configuration passed in, including null.
     */
    private boolean checkConfigurations(KeyValueTableEntityConfiguration that) {

        return true;
    }
    public static class Imposed {
        private static final String TABLE_NAME_KEY = "table_name";
        private static final String SCHEMA_NAME_KEY = "schema_name";

        @JsonProperty(TABLE_NAME_KEY)
        private String tableName;

        @JsonProperty(SCHEMA_NAME_KEY)
        private String schemaName;

        public String getTableName() {
            return this.tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getSchemaName() {
            return this.schemaName;
        }

        public void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }

        /**
         * Blank values are reported but still copied onto the node, where getSchemaName and
         * getTableName return them.
         */
        void resolveImposedReference(Validator validator, KeyValueTargetNode node) {
            validator.checkNotNullAndNotEmpty(this.schemaName, SCHEMA_NAME_KEY);
            node.imposedSchemaName = this.schemaName;

            validator.checkNotNullAndNotEmpty(this.tableName, TABLE_NAME_KEY);
            node.imposedTableName = this.tableName;
        }
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        this.outputEntities.stream()
                .filter(c -> !c.shouldExclude())
                .forEach(outputEntitiesUsed::add);
        LOGGER.debug("Node Id {}, Columns Used {}", this.getId(), this.outputEntitiesUsed);
    }



    @Override
    public boolean isIntermediate() {
        return false;
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }


    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    /**
     * keyStoreProperties must have been set through JSON or setKeyStoreProperties, since it is
     * dereferenced without a check. The key column lookup runs last because keyName is only known
     * once the key store details have been resolved.
     */
    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkingField("properties");
        validator.checkNotNullAndNotEmpty(this.type, TYPE_KEY);
        this.isAdditive = false;
        this.keyStoreProperties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
        keyEntity= getInputEntityByName(keyName);
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public void setKeyStoreProperties(KeyStoreProperties properties) {
        this.keyStoreProperties = properties;
    }

    public SyncMode getSyncType() {
        return this.syncType;
    }

    public String getImposedSchemaName() {
        return this.imposedSchemaName;
    }

    public String getImposedTableName() {
        return this.imposedTableName;
    }

    /**
     * The target table is the imposed one; getSchemaName likewise returns the imposed schema.
     */
    @Override
    public String getTableName() {
        return this.imposedTableName;
    }

    @Override
    public boolean isInjected() {
        return false;
    }

    @Override
    public Vertex getReference() {
        return null;
    }

    @Override
    public String getSchemaName() {
        return this.imposedSchemaName;
    }

    @Override
    public SyncMode getSyncMode() {
        return this.syncType;
    }

    @JsonProperty(PROPERTIES_KEY)
    private KeyStoreProperties keyStoreProperties;

    public KeyStoreProperties getKeyStoreProperties() {
        return this.keyStoreProperties;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyStoreTableName() {
        return KeyStoreTableName;
    }

    public boolean isKeyStoreExists() {
        return isKeyStoreExists;
    }

    public void setKeyStoreExists(boolean keyStoreExists) {
        isKeyStoreExists = keyStoreExists;
    }

    public Entity getKeyEntity() {
        return keyEntity;
    }

    public Boolean getSchemaChanged() {
        return false;
    }

    /**
     * A null sync mode counts as neither OVERWRITE nor MERGE.
     */
    public boolean isOverwriteMode() {
        return SyncMode.OVERWRITE.equals(this.getSyncMode());
    }

    public boolean isMergeMode() {
        return SyncMode.MERGE.equals(this.getSyncMode());
    }

    public void setSyncType(SyncMode syncType) {
        this.syncType = syncType;
    }

    public Boolean canChangeSchema() {
        return false;
    }

    @Override
    public boolean addAuditColumns() {
        return true;
    }

    @Override
    public boolean updateRowCount(JobContext jobContext) {
        return true;
    }

    /**
     * The database name is not compared; schema and table must equal the imposed names exactly,
     * case included, so "Sales" does not match "sales".
     */
    @Override
    public boolean compareEndNode(String databaseName,String schemaName,String tableName) {

        if (schemaName.equals(getSchemaName()) && tableName.equals(getTableName()))
            return true;

        return false;

    }

}
