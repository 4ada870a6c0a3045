/*
 * Fixes the on-prem audit column names and the row id expression shared by the Hive and Spark
 * on-prem helpers, leaving timestamp and partition values to them. Names switch on scdType: SCD_2
 * gets target start/end and active columns, and any other type gets only created and updated
 * timestamps.
 */
package io.milerix.awb.audit.columns;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;

import java.util.List;
import java.util.stream.Collectors;

public abstract class OnPremAuditColumnHelper extends AuditColumnHelper {

    public OnPremAuditColumnHelper(List<Entity> naturalColumns, List<Entity> secondaryPartitionColumns,
                                   int numSecondaryPartitions, TargetNode.SCDType scdType, String deletedColumnName,
                                   String scd2Granularity, String currentTimeStamp, boolean isHiveCompatible) {
        super(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions, scdType, deletedColumnName,
                scd2Granularity, currentTimeStamp, isHiveCompatible);
    }

    @Override
    public String getRowIdValueExpression() {
        // With natural columns a and b this yields iwrowid(concat_ws(":##:", nvl(cast(`a` as
        // string), "NULL"),nvl(cast(`b` as string), "NULL") )). The nvl keeps concat_ws from
        // skipping null keys, so each key keeps its position. A null or empty list falls back to
        // iwuuid().
        if(naturalColumns != null && !naturalColumns.isEmpty()){
            String concatenatedColumns = naturalColumns
                    .stream()
                    .map(column -> String.format("nvl(cast(`%s` as string), \"NULL\")", column.getInputName()))
                    .collect(Collectors.joining(","));
            return String.format("%s(concat_ws(\":##:\", %s ))", "iwrowid",
                    concatenatedColumns);
        }
        else
            return "iwuuid()";
    }

    @Override
    public String getRowEffectiveStartTimestampColumnName() {
        if(TargetNode.SCDType.SCD_2 == scdType)
            return DTAuditColumns.ZIW_TARGET_START_TIMESTAMP.name().toLowerCase();
        else
            return DTAuditColumns.ZIW_CREATED_TIMESTAMP.name().toLowerCase();
    }

    @Override
    public String getRowEffectiveEndTimestampColumnName() {
        // Returning null here and for the active flag drops those columns from both collectors for
        // non-SCD_2 targets.
        if(TargetNode.SCDType.SCD_2 == scdType)
            return DTAuditColumns.ZIW_TARGET_END_TIMESTAMP.name().toLowerCase();
        else
            return null;
    }

    @Override
    public String getIsActiveFlagColumnName() {
        if(TargetNode.SCDType.SCD_2 == scdType)
            return DTAuditColumns.ZIW_ACTIVE.name().toLowerCase();
        else
            return null;
    }

    @Override
    public String getIsActiveFlagValueExpression() {
        if(TargetNode.SCDType.SCD_2 == scdType)
            return "true";
        else
            return null;
    }

    @Override
    public String getRowUpdatedTimeStampColumnName() {
        return DTAuditColumns.ZIW_UPDATED_TIMESTAMP.name().toLowerCase();
    }
}
