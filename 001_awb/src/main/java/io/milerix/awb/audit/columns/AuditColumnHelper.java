/*
 * Defines the shared contract for audit columns added to a target. Each audit column has a name
 * method and a value method that returns a SQL expression string, and subclasses decide both per
 * SCD type and platform. The constructor only stores the load settings; the fixed names for row
 * id, status flag, deleted flag and secondary partition live here. getAuditColumns and
 * getAuditColumnsValues walk the same eight name/value pairs and skip any pair whose name is null,
 * which is how a subclass turns a column off.
 */
package io.milerix.awb.audit.columns;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AuditColumnHelper {

    protected List<Entity> naturalColumns;
    protected List<Entity> secondaryPartitionColumns;
    protected int numSecondaryPartitions;
    protected TargetNode.SCDType scdType;
    protected String deletedFlagColumnName;
    protected String scd2Granularity;
    /**
     * Timestamp captured by the factory when the helper was built. Subclasses format it into
     * literal expressions instead of asking the engine for the time.
     */
    protected String currentTimestamp;
    protected boolean isHiveCompatible;

    public AuditColumnHelper(List<Entity> naturalColumns, List<Entity> secondaryPartitionColumns,
                             int numSecondaryPartitions, TargetNode.SCDType scdType,
                             String deletedColumnName, String scd2Granularity, String currentTimeStamp,
                             boolean isHiveCompatible){
        this.naturalColumns = naturalColumns;
        this.secondaryPartitionColumns = secondaryPartitionColumns;
        this.numSecondaryPartitions = numSecondaryPartitions;
        this.scdType = scdType;
        this.deletedFlagColumnName = deletedColumnName;
        this.scd2Granularity = scd2Granularity;
        this.currentTimestamp = currentTimeStamp;
        this.isHiveCompatible = isHiveCompatible;
    }

    public String getRowIdColumnName() {
        return DTAuditColumns.ZIW_ROW_ID.name().toLowerCase();
    }

    public abstract String getRowIdValueExpression();

    public String getStatusFlagColumnName() {
        return DTAuditColumns.ZIW_STATUS_FLAG.name().toLowerCase();
    }

    /**
     * Returns a quoted SQL string literal, so every inserted row gets the status I.
     */
    public String getStatusFlagValueExpression() {
        return "'I'";
    }

    public String getIsDeletedFlagColumnName() {
        return DTAuditColumns.ZIW_IS_DELETED.name().toLowerCase();
    }

    /**
     * With no source deleted-flag column, every row gets the literal string 'false'. Otherwise the
     * column name itself is the expression, so the target copies that column's value row by row.
     */
    public String getIsDeletedFlagValueExpression() {
        if(deletedFlagColumnName == null)
            return "'false'";
        else
            return deletedFlagColumnName;
    }

    public abstract String getIsActiveFlagColumnName();

    public abstract String getIsActiveFlagValueExpression();

    public abstract String getRowEffectiveStartTimestampColumnName();

    public abstract String getRowEffectiveStartTimestampValueExpression();

    public abstract String getRowEffectiveEndTimestampColumnName();

    public abstract String getRowEffectiveEndTimestampValueExpression();

    public abstract String getRowUpdatedTimeStampColumnName();

    public abstract String getRowUpdatedTimeStampValueExpression();

    public String getSecPartitionColumnName(){
        return DTAuditColumns.ZIW_SEC_P.name().toLowerCase();
    }

    public abstract String getSecPartitionValueExpression();

    /**
     * Collects names into a HashSet, so order is not kept. For example, an on-prem SCD_1 helper
     * yields six names, because its effective-end and active names are null and are skipped.
     */
    public Set<String> getAuditColumns(){
        Set<String> auditColumns = new HashSet<>();
        addIfNotNull(auditColumns, getRowIdColumnName());
        addIfNotNull(auditColumns, getStatusFlagColumnName());
        addIfNotNull(auditColumns, getIsDeletedFlagColumnName());
        addIfNotNull(auditColumns, getRowEffectiveStartTimestampColumnName());
        addIfNotNull(auditColumns, getRowEffectiveEndTimestampColumnName());
        addIfNotNull(auditColumns, getRowUpdatedTimeStampColumnName());
        addIfNotNull(auditColumns, getIsActiveFlagColumnName());
        addIfNotNull(auditColumns, getSecPartitionColumnName());
        return auditColumns;
    }

    /**
     * Only the name is checked for null, so a pair can be stored with a null value, as the SaaS
     * helper does for ziw_sec_p; callers must cope with null expressions.
     */
    public Map<String, String> getAuditColumnsValues(){
        Map<String, String> auditColumnsMap = new HashMap<>();
        addIfNotNull(auditColumnsMap, getRowIdColumnName(), getRowIdValueExpression());
        addIfNotNull(auditColumnsMap, getStatusFlagColumnName(), getStatusFlagValueExpression());
        addIfNotNull(auditColumnsMap, getIsDeletedFlagColumnName(), getIsDeletedFlagValueExpression());
        addIfNotNull(auditColumnsMap, getRowEffectiveStartTimestampColumnName(), getRowEffectiveStartTimestampValueExpression());
        addIfNotNull(auditColumnsMap, getRowEffectiveEndTimestampColumnName(), getRowEffectiveEndTimestampValueExpression());
        addIfNotNull(auditColumnsMap, getRowUpdatedTimeStampColumnName(), getRowUpdatedTimeStampValueExpression());
        addIfNotNull(auditColumnsMap, getIsActiveFlagColumnName(), getIsActiveFlagValueExpression());
        addIfNotNull(auditColumnsMap, getSecPartitionColumnName(), getSecPartitionValueExpression());
        return auditColumnsMap;
    }

    /**
     * Shared by both collectors, so a null name drops the column in getAuditColumns and
     * getAuditColumnsValues alike.
     */
    private void addIfNotNull(Set<String> auditColumnsSet, String auditColumn){
        if(auditColumn != null)
            auditColumnsSet.add(auditColumn);
    }

    private void addIfNotNull(Map<String, String> auditColumnsMap, String auditColumnName, String auditColumnValue){
        if(auditColumnName != null)
            auditColumnsMap.put(auditColumnName, auditColumnValue);
    }


}
