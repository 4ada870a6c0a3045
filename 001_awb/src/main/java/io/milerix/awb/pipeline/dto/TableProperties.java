/*
 * Holds the entity type and metastore table id shared by table-backed node properties, mapped to
 * entity_type and table_id in JSON. resolveReferences validates both and then fills the schema and
 * table names from the table configuration; those names are not part of the JSON.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;

public abstract class TableProperties {
    public static final String ENTITY_TYPE_SOURCE = "source";
    public static final String ENTITY_TYPE_PIPELINE_TARGET = "pipeline_target";
    protected static final String ENTITY_TYPE_KEY = "entity_type";
    protected static final String TABLE_ID_KEY = "table_id";

    @JsonProperty(ENTITY_TYPE_KEY)
    protected String entityType;
    @JsonProperty(TABLE_ID_KEY)
    protected String tableId;

    @JsonIgnore
    protected String schemaName;

    @JsonIgnore
    protected String tableName;

    protected void resolveReferences(Validator validator) {
        boolean hasError = !validator.checkNotNullAndNotEmpty(entityType, ENTITY_TYPE_KEY);
        // The second check is placed before || hasError, so both checks always run and a missing
        // type and a missing id are each reported. The metastore lookup happens only when both are
        // present.
        hasError = !validator.checkNotNullAndNotEmpty(tableId, TABLE_ID_KEY) || hasError;
        if (hasError) {
            return;
        }
        TableEntityConfiguration tableConfiguration = (TableEntityConfiguration) AwbMetastoreUtil.getTableConfiguration(tableId);
        schemaName = tableConfiguration.getSchemaName();
        tableName = tableConfiguration.getTableName();
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getSchemaName() {
        return schemaName;
    }


    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "TableProperties{" +
                "type='" + entityType + '\'' +
                ", tableId='" + tableId + '\'' +
                '}';
    }
}
