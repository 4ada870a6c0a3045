/*
 * Supplies Hive-specific values for on-prem audit columns, turning the captured timestamp into
 * Hive literals through DateUtil, while the column names come from OnPremAuditColumnHelper.
 */
package io.milerix.awb.audit.columns;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.utils.date.DateUtil;

import java.util.List;

public class HiveOnPremAuditColumnHelper extends OnPremAuditColumnHelper {
    public HiveOnPremAuditColumnHelper(List<Entity> naturalColumns, List<Entity> secondaryPartitionColumns,
                                       int numSecondaryPartitions, TargetNode.SCDType scdType, String deletedColumnName,
                                       String scd2Granularity, String currentTimeStamp, boolean isHiveCompatible) {
        super(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions, scdType, deletedColumnName,
                scd2Granularity, currentTimeStamp, isHiveCompatible);
    }

    @Override
    public String getRowEffectiveStartTimestampValueExpression() {
        // SCD_2 derives the start from the captured time and scd2Granularity through DateUtil;
        // other types use the captured time formatted for Hive.
        if(TargetNode.SCDType.SCD_2 == scdType)
            return DateUtil.getStartTimestampFromGranularityHive(currentTimestamp, scd2Granularity);
        else
            return DateUtil.getFormattedTimestampForHive(currentTimestamp);
    }

    @Override
    public String getRowEffectiveEndTimestampValueExpression() {
        // Null under other types pairs with the null end-column name from the parent, so the
        // column is left out entirely.
        if(TargetNode.SCDType.SCD_2 == scdType)
            return DateUtil.getInfinityTimestamp();
        else
            return null;
    }

    @Override
    public String getRowUpdatedTimeStampValueExpression() {
        return DateUtil.getFormattedTimestampForHive(currentTimestamp);
    }

    @Override
    public String getSecPartitionValueExpression() {
        // Every Hive row lands in secondary partition 0, whatever the partition settings.
        return "cast('0' as int)";
    }
}
