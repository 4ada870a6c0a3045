package io.milerix.awb.executor.impl;

import io.milerix.awb.audit.columns.AuditColumnHelper;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.date.DateUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The SQL of a MERGE into an SCD_2 target, whose table keeps every version of a natural key, one
 * of them active, in a form that Spark and Hive both run. For each key of the increment the active
 * version is closed (its end timestamp set to the end of the previous SCD_2 period, its active flag
 * off, its updated timestamp set) and the increment's row is added as the active version; the
 * SCD_1 columns take the increment's values on every version of the key. The table's other keys
 * keep their rows.
 */
public class Scd2MergeQuery {

    private final TargetNode targetNode;
    private final AuditColumnHelper auditColumnHelper;
    private final String table;
    private final String increment;

    /**
     * Over the target's table and the table (or view) of the increment, which has the table's
     * columns, its rows carrying the audit values of new rows.
     */
    public Scd2MergeQuery(TargetNode targetNode, AuditColumnHelper auditColumnHelper, String table, String increment) {
        this.targetNode = targetNode;
        this.auditColumnHelper = auditColumnHelper;
        this.table = table;
        this.increment = increment;
    }

    /**
     * The rows of the merged table, the given columns of the table in the given order.
     */
    public String getMergedRowsQuery(List<String> columns) {
        // Three parts: the table's rows whose key is not in the increment, unchanged; the versions
        // of the increment's keys, adjusted by getMergedValue; and the increment's rows as the new
        // versions. <=> matches null keys to each other.
        return String.format("SELECT %s FROM %s t WHERE NOT EXISTS (SELECT 1 FROM %s i WHERE %s)\nUNION ALL SELECT %s FROM %2$s t JOIN %3$s i ON %4$s"
                        + "\nUNION ALL SELECT %s FROM %3$s i", getValues(columns, "t."), table, increment, getSameKeyCondition(),
                columns.stream().map(this::getMergedValue).collect(Collectors.joining(", ")), getValues(columns, "i."));
    }

    /**
     * The FROM clause of the table's rows that the merge changes.
     */
    public String getUpdatedRowsFrom() {
        String changed = getChangedCondition();
        // The semi join yields each table row once, however many increment rows share its key.
        return String.format("%s t LEFT SEMI JOIN %s i ON %s%s", table, increment, getSameKeyCondition(), changed == null ? "" : " AND " + changed);
    }

    /**
     * The value of a column in a version of a key of the increment.
     */
    private String getMergedValue(String column) {
        String name = AwbUtil.escapeSqlIdentifier(column);
        String value = "t." + name;
        if (column.equalsIgnoreCase(auditColumnHelper.getIsActiveFlagColumnName())) {
            // Every version of the key is made inactive, including those already inactive.
            value = String.format("NOT (%s)", auditColumnHelper.getIsActiveFlagValueExpression());
        } else if (column.equalsIgnoreCase(auditColumnHelper.getRowEffectiveEndTimestampColumnName())) {
            // Only the active version is closed; the others keep their end timestamp.
            value = String.format("CASE WHEN %s THEN %s ELSE %s END", getActive(),
                    DateUtil.getEndTimestampFromGranularityHive(targetNode.getSCD2Granularity().toString()), value);
        } else if (column.equalsIgnoreCase(auditColumnHelper.getRowUpdatedTimeStampColumnName())) {
            String changed = getChangedCondition();
            // Without a condition every version of the key changes, so every one gets the new
            // timestamp.
            value = changed == null ? auditColumnHelper.getRowUpdatedTimeStampValueExpression()
                    : String.format("CASE WHEN %s THEN %s ELSE %s END", changed, auditColumnHelper.getRowUpdatedTimeStampValueExpression(), value);
        } else if (targetNode.isSCD1Column(targetNode.getOutputEntityByName(column))) {
            // An SCD_1 column takes the increment's value on every version.
            value = "i." + name;
        }
        return value + " AS " + name;
    }

    /**
     * Which versions of the increment's keys the merge changes: the active ones, or, where the
     * target has SCD_1 columns, all of them (no condition).
     */
    private String getChangedCondition() {
        // null means no condition, and callers then add none.
        return targetNode.getSCD1Columns().isEmpty() ? getActive() : null;
    }

    private String getActive() {
        return "t." + AwbUtil.escapeSqlIdentifier(auditColumnHelper.getIsActiveFlagColumnName());
    }

    private String getSameKeyCondition() {
        // Null-safe equality, so a key that is null on both sides matches.
        return targetNode.getNaturalKeyColumns().stream()
                .map(key -> String.format("t.%1$s <=> i.%1$s", AwbUtil.escapeSqlIdentifier(key.getGivenName()))).collect(Collectors.joining(" AND "));
    }

    private static String getValues(List<String> columns, String alias) {
        return columns.stream().map(column -> alias + AwbUtil.escapeSqlIdentifier(column)).collect(Collectors.joining(", "));
    }
}
