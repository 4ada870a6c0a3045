/*
 * Base of every table configuration: it keeps the type name, the schema and table names and the
 * engines allowed to read and write, and Jackson picks the concrete subclass from tableConfigType
 * when a document is read. Each subclass passes its type name to the protected constructor, so an
 * object built in code already carries the name it will be stored under.
 */
package io.milerix.metadata.impl.dto.tables.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.milerix.awb.metadata.AwbMetastoreConstants;

import java.util.List;

/**
 * The configuration of a table document; its tableConfigType names the kind, and a document
 * without one is read as a Hive table configuration. Every kind keeps its schema and table names
 * under target_schema_name and target_table_name, the keys tables are looked up by.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = Configuration.TABLE_CONFIG_TYPE_KEY, visible = true, defaultImpl = TableEntityConfiguration.class)
@JsonSubTypes({
        // Each name here equals the string its class's constructor passes up, for example
        // KEY_VALUE in KeyValueTableEntityConfiguration; renaming a type means changing both, or a
        // saved document would not map back to the same class.
        @JsonSubTypes.Type(name = "HIVE", value = TableEntityConfiguration.class),
        @JsonSubTypes.Type(name = "KEY_VALUE", value = KeyValueTableEntityConfiguration.class),
        @JsonSubTypes.Type(name = "REDSHIFT_TARGET", value = RedshiftTableEntityConfiguration.class),
        @JsonSubTypes.Type(name = "SNOWFLAKE", value = SnowFlakeTableEntityConfiguration.class),
        @JsonSubTypes.Type(name = "AZURE_SQL_DW", value = AzureDWTableEntityConfiguration.class),
        @JsonSubTypes.Type(name = "COSMOS_DB", value = CosmosdbTargetConfiguration.class),
})
public abstract class Configuration {

    public static final String TABLE_CONFIG_TYPE_KEY = "tableConfigType";
    public static final String SCHEMA_NAME_KEY = "target_schema_name";
    public static final String TABLE_NAME_KEY = "target_table_name";

    // With EXISTING_PROPERTY Jackson writes no type id of its own, so this field, read through
    // getTableConfigType, is what puts the type name into a stored document.
    private String tableConfigType;
    @JsonProperty(SCHEMA_NAME_KEY)
    private String schemaName;
    @JsonProperty(TABLE_NAME_KEY)
    private String tableName;
    @JsonProperty(AwbMetastoreConstants.READ_SUPPORTED_ENGINES)
    private List<String> readSupportedBatchEngines;
    @JsonProperty(AwbMetastoreConstants.WRITE_SUPPORTED_ENGINES)
    private List<String> writeSupportedBatchEngines;

    protected Configuration(String tableConfigType) {
        this.tableConfigType = tableConfigType;
    }

    public String getTableConfigType() {
        return tableConfigType;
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

    public void setReadSupportedBatchEngines(List<String> readSupportedBatchEngines) {
        this.readSupportedBatchEngines = readSupportedBatchEngines;
    }

    public void setWriteSupportedBatchEngines(List<String> writeSupportedBatchEngines) {
        this.writeSupportedBatchEngines = writeSupportedBatchEngines;
    }
}
