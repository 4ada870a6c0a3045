/*
 * Describes one target table of a job by schema, table name and record count, all fixed at
 * construction since there are no setters.
 */
package io.milerix.platform.notification.common.model.message.transformation;

/**
 * One target table of a job, with its record count when known.
 */
public class TargetSummary {

    private String schemaName;
    private String tableName;
    private Long recordCount;

    /**
     * The name-only form: schemaName and recordCount stay null, so readers must allow for a
     * missing count.
     */
    public TargetSummary(String tableName) {
        this.tableName = tableName;
    }

    public TargetSummary(String schemaName, String tableName, Long recordCount) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.recordCount = recordCount;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public Long getRecordCount() {
        return recordCount;
    }
}
