/*
 * Holds the target schema and table names of an export; this class never assigns either field.
 */
package io.milerix.metadata.impl.dto.job.export;

public class ExportDetails {

    private String targetSchemaName;
    private String targetTableName;

    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }
}
