/*
 * Supplies audit columns for the Databricks environment, where every column name is non-null and
 * none depends on scdType. Start, updated and end values are engine expressions evaluated when the
 * query runs, so the stored currentTimestamp and scd2Granularity are not read here.
 */
package io.milerix.awb.audit.columns;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;

import java.util.List;
import java.util.stream.Collectors;

public class SaasAuditColumnHelper extends AuditColumnHelper {

    public SaasAuditColumnHelper(List<Entity> naturalColumns, List<Entity> secondaryPartitionColumns,
                                 int numSecondaryPartitions, TargetNode.SCDType scdType, String deletedColumnName,
                                 String scd2Granularity, String currentTimeStamp, boolean isHiveCompatible) {
        super(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions, scdType, deletedColumnName,
                scd2Granularity, currentTimeStamp, isHiveCompatible);
    }

    @Override
    public String getRowIdValueExpression() {
        // Builds the same null-safe concatenation of natural columns as on-prem but wraps it in
        // hex, so the row id is the hex of the key string. With no natural columns, uuid() gives
        // each row a fresh id.
        if(naturalColumns != null && !naturalColumns.isEmpty()){
            String concatenatedColumns = naturalColumns
                    .stream()
                    .map(column -> String.format("nvl(cast(`%s` as string), \"NULL\")", column.getInputName()))
                    .collect(Collectors.joining(","));
            return String.format("%s(concat_ws(\":##:\", %s ))", "hex", concatenatedColumns);
        }
        else
            return "uuid()";
    }

    @Override
    public String getRowEffectiveStartTimestampColumnName() {
        return DTAuditColumns.ZIW_EFFECTIVE_START_TIMESTAMP.name().toLowerCase();
    }

    @Override
    public String getRowEffectiveStartTimestampValueExpression() {
        return "current_timestamp()";
    }

    @Override
    public String getRowEffectiveEndTimestampColumnName() {
        return DTAuditColumns.ZIW_EFFECTIVE_END_TIMESTAMP.name().toLowerCase();
    }

    @Override
    public String getIsActiveFlagColumnName() {
        return DTAuditColumns.ZIW_ACTIVE.name().toLowerCase();
    }

    @Override
    public String getIsActiveFlagValueExpression() {
        return "true";
    }

    @Override
    public String getRowEffectiveEndTimestampValueExpression() {
        // Every row, whatever its SCD type, gets the same far-future end timestamp, built from a
        // fixed literal and pattern.
        return getInfinityTimestampExpression();
    }

    @Override
    public String getRowUpdatedTimeStampColumnName() {
        return DTAuditColumns.ZIW_TARGET_TIMESTAMP.name().toLowerCase();
    }

    @Override
    public String getRowUpdatedTimeStampValueExpression() {
        return "current_timestamp()";
    }

    /**
     * The parent still emits the ziw_sec_p name, so the value map holds that key with a null
     * expression.
     */
    @Override
    public String getSecPartitionValueExpression() {
        return null;
    }

    private String getInfinityTimestampExpression(){
        return "CAST (unix_timestamp('9999-09-09 09:09:09','yyyy-MM-dd HH:mm:ss') AS TIMESTAMP )";
    }
}
