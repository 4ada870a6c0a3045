/*
 * Chooses and builds the audit-column helper for a target load, and supplies the default audit
 * column names for SQL imports. getAuditColumnHelper is the only public entry point for helpers.
 * SPARK goes to the Spark branch, which asks AwbUtil for the execution environment and picks
 * SaasAuditColumnHelper on DATABRICKS or SparkOnPremAuditColumnHelper otherwise; every other
 * engine value gets HiveOnPremAuditColumnHelper. Each builder passes its arguments through
 * unchanged and adds DateUtil.getCurrentTimestamp() taken at that moment, so one helper reuses a
 * single timestamp for all the expressions that read it. getSQLImportAuditColumns makes the same
 * DATABRICKS check to choose between two fixed name lists.
 */
package io.milerix.awb.audit.columns;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.date.DateUtil;

import java.util.List;

public class AuditColumnFactory {

    /**
     * Builds the Hive helper. The timestamp is read here, once per helper, so a new helper is
     * needed to pick up a later time.
     */
    private static AuditColumnHelper getHiveTargetAuditColumnHelper(List<Entity> naturalColumns,
                                                                    List<Entity> secondaryPartitionColumns, int numSecondaryPartitions,
                                                                    TargetNode.SCDType scdType, String deletedFlagColumnName,
                                                                    String scd2Granularity, boolean isHiveCompatible){

        return new HiveOnPremAuditColumnHelper(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions,
                scdType, deletedFlagColumnName, scd2Granularity, DateUtil.getCurrentTimestamp(), isHiveCompatible);
    }

    private static AuditColumnHelper getSparkTargetAuditColumns(List<Entity> naturalColumns,
                                                                List<Entity> secondaryPartitionColumns, int numSecondaryPartitions,
                                                                TargetNode.SCDType scdType, String deletedFlagColumnName,
                                                                String scd2Granularity, boolean isHiveCompatible){
        // The environment is read on each call, not cached, so helpers built at different times
        // follow whatever AwbUtil reports at that moment.
        if(ExecutionMode.Env.DATABRICKS == AwbUtil.getExecutionEnvironment())
            return getSaasTargetAuditColumns(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions, scdType,
                    deletedFlagColumnName, scd2Granularity, isHiveCompatible);
        else
            return getSparkOnPremTargetAuditColumns(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions,
                    scdType, deletedFlagColumnName, scd2Granularity, isHiveCompatible);
    }

    /**
     * Builds a Spark on-prem helper with no natural or secondary partition columns, zero
     * partitions, SCD_1, no deleted-flag column and hive compatibility on; with no natural columns
     * its row id falls back to iwuuid().
     */
    private static AuditColumnHelper getSparkOnPremLoadTargetAuditColumns(){
        return new SparkOnPremAuditColumnHelper(null, null, 0,
                TargetNode.SCDType.SCD_1, null, null, DateUtil.getCurrentTimestamp(), true);
    }

    private static AuditColumnHelper getSparkOnPremTargetAuditColumns(List<Entity> naturalColumns,
                                                                      List<Entity> secondaryPartitionColumns, int numSecondaryPartitions,
                                                                      TargetNode.SCDType scdType, String deletedFlagColumnName,
                                                                      String scd2Granularity, boolean isHiveCompatible){

        return new SparkOnPremAuditColumnHelper(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions,
                scdType, deletedFlagColumnName, scd2Granularity, DateUtil.getCurrentTimestamp(), isHiveCompatible);
    }

    /**
     * Uses the same fixed settings as the on-prem variant above but yields the SaaS helper, whose
     * row id then falls back to uuid().
     */
    private static AuditColumnHelper getSaasLoadTargetAuditColumns(){
        return new SaasAuditColumnHelper(null, null, 0,
                TargetNode.SCDType.SCD_1, null, null, DateUtil.getCurrentTimestamp(), true);
    }

    private static AuditColumnHelper getSaasTargetAuditColumns(List<Entity> naturalColumns,
                                                               List<Entity> secondaryPartitionColumns, int numSecondaryPartitions,
                                                               TargetNode.SCDType scdType, String deletedFlagColumnName,
                                                               String scd2Granularity, boolean isHiveCompatible){
        return new SaasAuditColumnHelper(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions,
                scdType, deletedFlagColumnName, scd2Granularity, DateUtil.getCurrentTimestamp(), isHiveCompatible);
    }

    /**
     * Any engine other than SPARK, including null, takes the Hive path. scdType, granularity and
     * the partition settings are only stored here and are read later by the helper's expression
     * methods.
     */
    public static AuditColumnHelper getAuditColumnHelper(BatchEngine batchEngine, List<Entity> naturalColumns,
                                                         List<Entity> secondaryPartitionColumns, int numSecondaryPartitions,
                                                         TargetNode.SCDType scdType, String deletedFlagColumnName,
                                                         String scd2Granularity, boolean isHiveCompatible){

        if(batchEngine == BatchEngine.SPARK)
            return getSparkTargetAuditColumns(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions,
                    scdType, deletedFlagColumnName, scd2Granularity, isHiveCompatible);
        else
            return getHiveTargetAuditColumnHelper(naturalColumns, secondaryPartitionColumns, numSecondaryPartitions,
                    scdType, deletedFlagColumnName, scd2Granularity, isHiveCompatible);

    }

    /**
     * Returns a new mutable list on each call, so callers may change it without affecting later
     * results. Names are the enum constants lowercased, e.g. ZIW_ROW_ID becomes ziw_row_id.
     */
    public static List<String> getSQLImportAuditColumns(){
        if(ExecutionMode.Env.DATABRICKS == AwbUtil.getExecutionEnvironment())
            return getDefaultSaasAuditColumns();
        else
            return getDefaultOnPremAuditColumns();
    }

    /**
     * Holds eight names covering both the SCD_2 start/end pair and the SCD_1 created/updated pair
     * that the on-prem helpers choose between; ziw_sec_p is not in the list.
     */
    private static List<String> getDefaultOnPremAuditColumns() {
        List<String> auditColumns = Lists.newArrayList(
                DTAuditColumns.ZIW_ROW_ID.name().toLowerCase(),
                DTAuditColumns.ZIW_STATUS_FLAG.name().toLowerCase(),
                DTAuditColumns.ZIW_ACTIVE.name().toLowerCase(),
                DTAuditColumns.ZIW_IS_DELETED.name().toLowerCase(),
                DTAuditColumns.ZIW_TARGET_START_TIMESTAMP.name().toLowerCase(),
                DTAuditColumns.ZIW_TARGET_END_TIMESTAMP.name().toLowerCase(),
                DTAuditColumns.ZIW_CREATED_TIMESTAMP.name().toLowerCase(),
                DTAuditColumns.ZIW_UPDATED_TIMESTAMP.name().toLowerCase());
        return auditColumns;
    }

    /**
     * Seven names, in a fixed order, matching the columns the SaaS helper always emits apart from
     * ziw_sec_p.
     */
    private static List<String> getDefaultSaasAuditColumns() {
        List<String> auditColumns = Lists.newArrayList(
                DTAuditColumns.ZIW_ROW_ID.name().toLowerCase(),
                DTAuditColumns.ZIW_TARGET_TIMESTAMP.name().toLowerCase(),
                DTAuditColumns.ZIW_STATUS_FLAG.name().toLowerCase(),
                DTAuditColumns.ZIW_EFFECTIVE_START_TIMESTAMP.name().toLowerCase(),
                DTAuditColumns.ZIW_EFFECTIVE_END_TIMESTAMP.name().toLowerCase(),
                DTAuditColumns.ZIW_ACTIVE.name().toLowerCase(),
                DTAuditColumns.ZIW_IS_DELETED.name().toLowerCase());
        return auditColumns;
    }
}
