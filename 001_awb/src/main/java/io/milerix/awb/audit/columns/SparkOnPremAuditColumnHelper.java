/*
 * Supplies Spark on-prem values. SCD_2 loads use the captured timestamp and granularity through
 * DateUtil, while other types ask Spark for current_timestamp() at run time. It also computes a
 * hashed secondary partition number when the target is hive compatible.
 */
package io.milerix.awb.audit.columns;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.utils.date.DateUtil;

import java.util.List;
import java.util.stream.Collectors;

public class SparkOnPremAuditColumnHelper extends OnPremAuditColumnHelper {

    public SparkOnPremAuditColumnHelper(List<Entity> naturalColumns, List<Entity> secondaryPartitionColumns,
                                        int numSecondaryPartitions, TargetNode.SCDType scdType, String deletedColumnName,
                                        String scd2Granularity, String currentTimeStamp, boolean isHiveCompatible) {
        super(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions, scdType, deletedColumnName,
                scd2Granularity, currentTimeStamp, isHiveCompatible);
    }

    @Override
    public String getRowEffectiveStartTimestampValueExpression() {
        // For SCD_2, DateUtil derives the start from the captured time and scd2Granularity, so all
        // rows from one helper share it; otherwise each query takes its own current time.
        if(TargetNode.SCDType.SCD_2 == scdType)
            return DateUtil.getFirstSecondForTimestamp(currentTimestamp, scd2Granularity);
        else
            return "current_timestamp()";
    }

    @Override
    public String getRowEffectiveEndTimestampValueExpression() {
        if(TargetNode.SCDType.SCD_2 == scdType)
            return getInfinityTimestampExpression();
        else
            return null;
    }

    @Override
    public String getRowUpdatedTimeStampValueExpression() {
        if(TargetNode.SCDType.SCD_2 == scdType)
            return DateUtil.getFormattedTimestamp(currentTimestamp);
        else
            return "current_timestamp()";
    }

    @Override
    public String getSecPartitionValueExpression() {

        // Targets that are not hive compatible get a null value, which is still kept in the value
        // map under ziw_sec_p.
        if(!isHiveCompatible)
            return null;

        String secondaryPartitionsValue = null;

        if(secondaryPartitionColumns != null && !secondaryPartitionColumns.isEmpty()){
            String concatenatedColumns = secondaryPartitionColumns
                    .stream()
                    .map(column -> String.format("nvl(cast(`%s` as string), \"NULL\")", column.getInputName()))
                    .collect(Collectors.joining(","));
            secondaryPartitionsValue = String.format("%s(concat_ws(\":##:\", %s ))",
                    "iwrowid", concatenatedColumns);
        }
        else
            secondaryPartitionsValue = "iwuuid()";

        // %% prints a literal %. So columns [region] with 4 partitions yield abs(hash(
        // iwrowid(concat_ws(":##:", nvl(cast(`region` as string), "NULL") )) )) % 4, a bucket from
        // 0 to 3. Without secondary columns, the bucket comes from iwuuid().
        return String.format("abs(hash( %s )) %% %d", secondaryPartitionsValue, numSecondaryPartitions);
    }

    private String getInfinityTimestampExpression(){
        return "CAST (unix_timestamp('9999-09-09 09:09:09','yyyy-MM-dd HH:mm:ss') AS TIMESTAMP )";
    }

}
