package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.audit.columns.AuditColumnFactory;
import io.milerix.awb.exec.spark.task.SqlSinkTaskNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.TargetTranslator;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.awb.utils.column.ColumnUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Makes the task of a DAG that ends in a target, or in the target injected after a viewed node or
 * a cut point. Its query selects the target's columns under their given names; a pipeline target
 * also gets the values of its audit columns. An interactive task whose target has no table
 * returns the rows to the caller under the target's id.
 */
public class SqlTargetTranslator extends SqlTranslator<TargetNode> implements TargetTranslator {

    /**
     * Filled only for pipeline targets. It stays null for injected ones, so none of their columns
     * is treated as an audit column.
     */
    private Map<String, String> auditColumnValues;

    public SqlTargetTranslator(TargetNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public TaskNode translate() {
        // This runs before the task is made, because getTargetColumns and getNodeQuery read the
        // audit values.
        if (injectAuditColumns()) {
            auditColumnValues = AuditColumnFactory.getAuditColumnHelper(jobContext.getBatchEngine(), node.getNaturalKeyColumns(),
                    node.getSecondaryPartitionColumns(), node.getNumSecondaryPartitions(), node.getSCDType(),
                    node.getDeletedRecordsColumn() == null ? null : node.getDeletedRecordsColumn().getInputName(),
                    node.getSCD2Granularity() == null ? null : node.getSCD2Granularity().toString(),
                    node.isHiveCompatible()).getAuditColumnsValues();
        }
        return new SqlSinkTaskNode(this, getViewOutputKey(node), getSampleViewLimit());
    }

    /**
     * The query of the target's rows, made when asked, since the columns may be put in the
     * table's order before the rows are written.
     */
    public String getSelectQuery() {
        return state.getQuery(getNodeQuery());
    }

    @Override
    protected String getNodeQuery() {
        String columns = getTargetColumns().stream()
                .map(output -> String.format("%s AS %s", getValue(output), getOutputNameForProperty(output)))
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s FROM (%s) t", columns, getInputQuery());
    }

    /**
     * The columns written, in the target's order: those passed on and not excluded, less the audit
     * columns that the target's audit helper does not give (an imported target lists those of
     * every SCD type).
     */
    public List<Entity> getTargetColumns() {
        // An audit-named node output that the helper gives no value for is dropped. With no audit
        // values, only the excluded columns are dropped.
        return getOutputColumns(node).stream().filter(output -> !output.shouldExclude() && !(isNodeOutputWithAuditValues(output)
                && ColumnUtils.isAuditColumn(output.getGivenName()) && !auditColumnValues.containsKey(output.getGivenName())))
                .collect(Collectors.toList());
    }

    private boolean isNodeOutputWithAuditValues(Entity output) {
        // An output with no mapping never takes an audit value.
        return auditColumnValues != null && output.getMapping() != null
                && output.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.NODE_OUTPUT;
    }

    private String getValue(Entity output) {
        if (isNodeOutputWithAuditValues(output) && auditColumnValues.containsKey(output.getGivenName())) {
            String value = auditColumnValues.get(output.getGivenName());
            // A key mapped to null gives the SQL literal NULL.
            return value == null ? "NULL" : value;
        }
        // The input column as the input query names it: a target injected after a boundary node
        // reads the node's column by its input name but names it by the node's output name.
        Entity input = output.getReferencedEntity();
        // An entity that references itself, or nothing, uses its own input name.
        return input != null && input != output ? input.getOutputName() : output.getInputName();
    }

    /**
     * Only the targets of the pipeline get audit columns, not the ones injected for a cut point
     * or a viewed node.
     */
    @Override
    public boolean injectAuditColumns() {
        return !node.isInjected();
    }

    @Override
    public String getOutputNameForProperty(Entity property) {
        return property.getOutputName(node);
    }

    public TargetNode getTargetNode() {
        return node;
    }

    public SqlTranslatorState getState() {
        return state;
    }
}
