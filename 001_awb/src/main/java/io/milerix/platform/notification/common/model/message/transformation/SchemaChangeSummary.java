/*
 * Records one target table whose schema changed, by table id, table name and schema name. All
 * three are set once through the constructor; there are no setters, so they are only read
 * afterwards.
 */
package io.milerix.platform.notification.common.model.message.transformation;

/**
 * A target table whose schema a job changed.
 */
public class SchemaChangeSummary {

    private String tableId;
    private String tableName;
    private String schemaName;

    public SchemaChangeSummary(String tableId, String tableName, String schemaName) {
        this.tableId = tableId;
        this.tableName = tableName;
        this.schemaName = schemaName;
    }

    public String getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
