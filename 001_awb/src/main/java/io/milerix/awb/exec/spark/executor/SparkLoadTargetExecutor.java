/*
 * Fills the hooks of LoadTargetExecutor for Spark. init has to run before the other hooks, because
 * they read the translator and Dataset it sets. The three sync-mode hooks all write that one
 * Dataset through the translator and differ only in the SyncMode they pass. The schema, row count
 * and modified-record hooks then report on it for the metastore update, which
 * shouldUpdateMetaStore always allows.
 */
package io.milerix.awb.exec.spark.executor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.schema.SparkSchemaHandler;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.translator.SparkLoadTargetTranslator;
import io.milerix.awb.executor.impl.LoadTargetExecutor;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.task.impl.LoadTargetTaskNode;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Writes a load target (a table in a store outside the Spark catalog) on Spark: the rows of the
 * task's query go to the target's translator, which writes them to its store.
 */
public class SparkLoadTargetExecutor extends LoadTargetExecutor {

    private SparkLoadTargetTranslator translator;
    private Dataset<Row> rows;
    /**
     * These are the counts getModifiedRecord reports. write sets only RowsInserted, so RowsUpdated
     * and RowsDeleted stay at 0 even after a merge.
     */
    private final Map<String, Long> modifiedRecords = Maps.newHashMap(ImmutableMap.of("RowsInserted", 0L, "RowsUpdated", 0L, "RowsDeleted", 0L));

    @Override
    protected void init(Task task, JobContext jobContext) {
        this.task = (LoadTargetTaskNode) task;
        this.targetNode = this.task.getSink();
        this.jobContext = jobContext;
        translator = (SparkLoadTargetTranslator) this.task.getSinkTranslator();
        // The audit helper must exist before the query is built. When the target adds audit
        // columns, its values are passed into the select query; otherwise the translator gets
        // null.
        initAuditColumnHelper();
        rows = DFSparkSession.getInstance(jobContext).query(translator.getSelectQuery(
                targetNode.addAuditColumns() ? auditColumnHelper.getAuditColumnsValues() : null), translator.getState().getParameters());
    }

    @Override
    protected void overWrite(LoadTarget targetNode) {
        write(LoadTarget.SyncMode.OVERWRITE);
    }

    @Override
    protected void merge(LoadTarget targetNode) {
        write(LoadTarget.SyncMode.MERGE);
    }

    @Override
    protected void append(LoadTarget targetNode) {
        write(LoadTarget.SyncMode.APPEND);
    }

    private void write(LoadTarget.SyncMode syncMode) {
        // The count evaluates the query's rows, not what the store holds afterwards. For a merge
        // it records every source row as inserted.
        modifiedRecords.put("RowsInserted", rows.count());
        translator.write(rows, syncMode);
    }

    @Override
    protected boolean shouldUpdateMetaStore() {
        return true;
    }

    @Override
    protected List<ColumnProperties> getTargetSchema() {
        // The schema comes from the query's Dataset, not from the written store: each column
        // carries its Spark catalog type and the JDBC type SparkSchemaHandler maps it to.
        return SparkSchemaHandler.getColumnProperties(rows.schema());
    }

    @Override
    protected long getTargetRowCount() {
        return translator.getTargetRowCount();
    }

    @Override
    protected Map<String, Long> getModifiedRecord() {
        return modifiedRecords;
    }

    @Override
    protected MetaStoreObjectGenerator getMetastoreObjectConverter(LoadTarget targetNode, JobContext jobContext,
                                                                   List<ColumnProperties> targetSchema) {
        return translator.getMetastoreObjectConverter(jobContext, targetSchema);
    }
}
