/*
 * Turns a pipeline node into a metastore table entity, and records the metrics of a run against
 * that entity. getConvertedTable creates a fresh entity and fills it in a fixed order: pipeline
 * fields, table fields, columns, then the subclass's configuration and cache steps. Subclasses
 * write into the shared table field during those steps. getConvertedTableMetrics reads the
 * entity's id, so getConvertedTable must run first on the same instance. Columns come from an
 * explicit list when one was given to the constructor. Otherwise they are built from the node's
 * output entities.
 */
package io.milerix.awb.pipeline.dto.convertors;

import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.date.DateUtil;
import io.milerix.metadata.impl.dto.metrics.TableMetrics;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class MetaStoreObjectGenerator<T extends PipelineNode> {

    protected T targetNode;
    protected JobContext jobContext;
    /**
     * Replaced on each getConvertedTable call; the subclass hooks write into it and the metrics
     * method reads its id.
     */
    protected PipelineTableEntity table;
    /**
     * Null means the columns are derived from the node's output entities instead of a supplied
     * list.
     */
    protected List<ColumnProperties> tableColumns = null;
    protected TableMetrics tableMetrics;

    public MetaStoreObjectGenerator(T targetNode, JobContext jobContext) {
        this.targetNode = targetNode;
        this.jobContext = jobContext;
    }

    public MetaStoreObjectGenerator(T targetNode, JobContext jobContext, List<ColumnProperties> tableColumns) {
        this.targetNode = targetNode;
        this.jobContext = jobContext;
        this.tableColumns = tableColumns;
    }

    public PipelineTableEntity getConvertedTable() {
        // A new entity is created before any setter runs, because the steps below and the subclass
        // hooks all write into this field.
        table = new PipelineTableEntity();
        setPipelineLevelProperties();
        setTableLevelProperties();
        setColumns();
        setConfigurations();
        setCacheProperties();
        return table;
    }

    /**
     * Creates new TableMetrics object
     */
    public TableMetrics getConvertedTableMetrics(Long newRowCount, String syncMode, Map<String, Long> modifiedRecords) {
        // modifiedRecords must contain RowsDeleted, RowsInserted and RowsUpdated; a missing key
        // yields null and longValue() throws. table must already exist, since its id is read
        // below.
        tableMetrics = new TableMetrics();
        tableMetrics.setJobId(jobContext.getJobId());
        tableMetrics.setPipelineId(jobContext.getPipelineId());
        tableMetrics.setTableId(table.getId());
        tableMetrics.setSyncType(syncMode);
        tableMetrics.setTargetRowCount(newRowCount);
        // Stamped with the current time, not with the job's start.
        tableMetrics.setDate(new Date());
        tableMetrics.setRowsDeleted(modifiedRecords.get("RowsDeleted").longValue());
        tableMetrics.setRowsInserted(modifiedRecords.get("RowsInserted").longValue());
        tableMetrics.setRowsUpdated(modifiedRecords.get("RowsUpdated").longValue());

        return tableMetrics;
    }

    protected abstract String getParentPipelineId();

    protected abstract String getTableName();

    private void setPipelineLevelProperties() {
        table.setPipelineId(getParentPipelineId());
        // The batch engine comes from the job context as a string; the context must have one set.
        table.setBatchEngine(jobContext.getBatchEngine().toString());
    }

    private void setTableLevelProperties() {
        table.setTable(getTableName());
        table.setTargetNodeId(targetNode.getId());
        // The watermark is the conversion time, formatted by DateUtil as a UTC string.
        table.setLastMergedWatermark(DateUtil.toUTCString(new Date()));
    }

    /**
     * Positions are 1-based and follow input order. For example, three entities named a, b and c
     * get positions 1, 2 and 3. Each column's audit flag is set by AwbUtil.isAuditColumn on its
     * name.
     */
    private void setColumns() {
        List<ColumnProperties> columns = Lists.newArrayList();
        // Only null selects the node's output entities; an empty supplied list takes the else
        // branch and produces no columns.
        if (tableColumns == null) {
            int at = 1;
            for (Entity outputEntity : targetNode.getOutputEntities()) {
                ColumnProperties column = new ColumnProperties(outputEntity.getGivenName());
                column.setAuditColumn(AwbUtil.isAuditColumn(outputEntity.getGivenName()));
                column.setAt(at++);
                columns.add(column);
            }
        } else {
            int at = 1;
            for (ColumnProperties i : tableColumns) {
                // New ColumnProperties objects are built here, so setting the audit flag and
                // position does not change the supplied list's own objects.
                ColumnProperties column = new ColumnProperties(i.getName(), i.getType(), i.getSqlType(), i.getPrecision(), i.getPredictionColumn(), i.getSize());
                column.setAuditColumn(AwbUtil.isAuditColumn(i.getName()));
                column.setAt(at++);
                columns.add(column);
            }
        }

        table.setColumns(columns);
    }

    protected abstract void setConfigurations();

    protected abstract void setCacheProperties();

    protected List<String> getColumnNames(List<Entity> entities) {
        // Null becomes an empty list, so callers can store the result without a null check.
        if (entities == null) {
            return Lists.newArrayList();
        }
        return entities.stream().map(Entity::getGivenName).collect(Collectors.toList());
    }

    protected abstract SupportedExecutionEngines getSupportedEngines();

    /**
     * Null becomes an empty string instead of the text "null".
     */
    protected String toString(Object obj) {
        if (obj == null)
            return "";
        return obj.toString();
    }
}
