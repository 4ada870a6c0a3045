/*
 * Base for executors that write a pipeline's result into a target table and then record it in the
 * metastore. execute passes the task and job context to a subclass's init, then dispatches on the
 * target's sync mode to overWrite, merge or append, then runs updateMetastore. updateMetastore
 * stores the target checkpoint in the audit control context, may rewrite the stored table entry
 * from the subclass's schema, may store row-count metrics through storeTargetMetrics, and adds a
 * line to the job summary. Subclasses supply the write logic, target schema, row counts and
 * metastore converter, and they share state with this class through the protected fields that init
 * fills.
 */
package io.milerix.awb.executor.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.adapters.filesystem.IWFileSystem;
import io.milerix.awb.audit.columns.AuditColumnFactory;
import io.milerix.awb.audit.columns.AuditColumnHelper;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.sdk.exceptions.ExecutionSessionException;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.task.impl.LoadTargetTaskNode;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.api.dao.metrics.TableMetricsDAO;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.impl.dto.metrics.TableMetrics;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoadTargetExecutor implements TaskExecutor {

    /**
     * Non-static and built from getClass(), so log lines carry the concrete subclass name rather
     * than this base class.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());


    /**
     * Read by execute, updateMetastore and storeTargetMetrics, so it must be set by init before
     * any of them runs.
     */
    protected LoadTarget targetNode;

    protected LoadTargetTaskNode task;

    protected IWFileSystem iwFileSystem;

    protected JobContext jobContext;

    protected AuditColumnHelper auditColumnHelper;

    /**
     * Called first by execute. It receives the job context as a local, so it must assign the
     * targetNode and jobContext fields, which every later step reads.
     */
    protected abstract void init(Task task, JobContext jobContext);

    protected abstract void overWrite(LoadTarget targetNode) throws IOException, ExecutionSessionException;

    protected abstract void merge(LoadTarget targetNode);

    protected abstract void append(LoadTarget targetNode);

    /**
     * Gates only the table-schema save in updateMetastore; the checkpoint, metrics and summary
     * steps run either way.
     */
    protected abstract boolean shouldUpdateMetaStore();

    /**
     * Passed to getMetastoreObjectConverter in both updateMetastore and storeTargetMetrics, so it
     * is requested once for each.
     */
    protected abstract List<ColumnProperties> getTargetSchema();

    protected abstract long getTargetRowCount();

    /**
     * Its keys RowsInserted, RowsUpdated and RowsDeleted are logged by storeTargetMetrics. In
     * OVERWRITE mode the returned map is written to, so it must accept put.
     */
    protected abstract Map<String, Long> getModifiedRecord();

    protected abstract MetaStoreObjectGenerator getMetastoreObjectConverter(LoadTarget targetNode,
            JobContext jobContext, List<ColumnProperties> targetSchema);

    /**
     * Needs jobContext set first, because it reads the batch engine from it.
     */
    protected void initAuditColumnHelper() {
        auditColumnHelper = AuditColumnFactory.getAuditColumnHelper(jobContext.getBatchEngine(), null, null, 0, null,
                null, null, false);
    }

    protected void updateMetastore() {
        String schemaName = targetNode.getSchemaName();
        String tableName = targetNode.getTableName();

        // ///////////////////////////////////////////////////
        // Update target checkpoint in audit control context
        // ///////////////////////////////////////////////////
        LOGGER.debug("Updating target checkpoint {} {}", targetNode.getId(), targetNode.getCheckpoint().toString());
        // The checkpoint goes into the audit control context before any metastore write, so it is
        // already updated if a later save throws.
        jobContext.getAuditControlContext().updateTargetCheckpoint(targetNode.getId(), targetNode.getCheckpoint());

        // ///////////////////////////////////////////////////
        // Store Target Table Schema To Metastore
        // ///////////////////////////////////////////////////
        if (shouldUpdateMetaStore()) {
            LOGGER.debug("Storing target table schema to mongo for {}", targetNode.getId());
            MetaStoreObjectGenerator metaDataGenerator = getMetastoreObjectConverter(targetNode, jobContext,
                    getTargetSchema());

            PipelineTableEntity convertedTable = metaDataGenerator.getConvertedTable();
            try {

                // Get the existing table entry and update with new data
                TableDAO tableRepository = MetadataAccessFactory.getTable();
                // The stored entry is looked up from the converted table. Its id is then required
                // and copied across, so saveTable receives the existing entry's id.
                PipelineTableEntity pipelineTableEntity = tableRepository.getOne(convertedTable);
                Preconditions.checkNotNull(pipelineTableEntity.getId(), "no existing table in metastore");
                convertedTable.setId(pipelineTableEntity.getId());
                // A stored non-null state is kept; otherwise the converter's own state stays on
                // the table.
                if (pipelineTableEntity.getState() != null)
                    convertedTable.setState(pipelineTableEntity.getState());
                convertedTable.setStateModifiedBy(jobContext.getJobId());
                // createdBy is blanked here, while the second save in storeTargetMetrics sets it
                // to the job user.
                convertedTable.setCreatedBy("");
                LOGGER.info("Saving table {}", convertedTable);
                tableRepository.saveTable(convertedTable);

            } catch (Exception e) {
                LOGGER.debug("getting exception : {}", e.getMessage());
                LOGGER.error("Exception: {}", e.getMessage());
                e.printStackTrace();
                IWRunTimeException.propagate(e, "METADATA_ACCESS_EXCEPTION");
            }
        }

        // ///////////////////////////////////////////////////
        // Insert the target tables row count to metastore
        // ///////////////////////////////////////////////////
        if (JobConf.getInstance().pipelineTargetRowCountEnabled()) {
            // When enabled, the table entry is fetched and saved a second time, this time with the
            // new row count.
            storeTargetMetrics(jobContext, getTargetRowCount(), getModifiedRecord());
        }

        // For example, a MERGE into sales.orders adds "Completed MERGE to target table
        // sales.orders".
        ProgressUtil.addToJobSummary(jobContext.getJobId(), JobType.AWB_BATCH.name(),
                String.format("Completed %s to target table %s.%s", targetNode.getSyncMode().name(), schemaName,
                        tableName));

    }

    /**
     * Any sync mode other than OVERWRITE or MERGE is treated as append. Any exception from the
     * write or the metastore update is logged and rethrown by Guava's Throwables.propagate, which
     * passes unchecked exceptions through as they are and wraps checked ones in a
     * RuntimeException.
     */
    @Override
    public void execute(Task task, TaskExecutorContext ctx) {
        JobContext jobContext = (JobContext) ctx.getContext();
        init(task, jobContext);

        try {
            switch (targetNode.getSyncMode()) {
                case OVERWRITE:
                    overWrite(targetNode);
                    break;
                case MERGE:
                    merge(targetNode);
                    break;
                default:
                    append(targetNode);
            }
            updateMetastore();
        } catch (Exception e) {
            LOGGER.error("Exception: {}", e.getMessage());
            Throwables.propagate(e);
        }

    }

    /**
     * Records the new row count on the stored table entry, then saves a TableMetrics record linked
     * to that entry's id. Any failure is rethrown wrapped in an IWRunTimeException tagged
     * METASTORE_INSERTS_ERROR.
     */
    public void storeTargetMetrics(JobContext jobContext, long newRowCount, Map<String, Long> modifiedRecords) {
        String targetSchemaName = targetNode.getSchemaName();
        String targetTableName = targetNode.getTableName();
        LOGGER.debug("Storing target table metrics to metastore for: " + targetTableName);

        try {
            // These keep their defaults of 0 and null unless the lookup below succeeds.
            long oldRowCount = 0;
            String tableId = null;
            MetaStoreObjectGenerator metaDataGenerator = getMetastoreObjectConverter(targetNode, jobContext,
                    getTargetSchema());

            // Get the existing table entry and update with new data
            PipelineTableEntity convertedTable = metaDataGenerator.getConvertedTable();
            try {
                TableDAO tableRepository = MetadataAccessFactory.getTable();
                PipelineTableEntity pipelineTableEntity = tableRepository.getOne(convertedTable);
                tableId = pipelineTableEntity.getId();
                Preconditions.checkNotNull(tableId, "no existing table in metastore");
                // The previous count is read before saveTable writes newRowCount, so it still
                // reflects the table before this load.
                oldRowCount = tableRepository.getExistingTableCount(convertedTable);
                convertedTable.setRowCount(newRowCount);
                if (pipelineTableEntity.getState() != null)
                    convertedTable.setState(pipelineTableEntity.getState());
                convertedTable.setStateModifiedBy(jobContext.getJobId());
                convertedTable.setCreatedBy(jobContext.getJobUser());
                LOGGER.info("Saving table {}", convertedTable);
                tableRepository.saveTable(convertedTable);

            } catch (Exception e) {
                LOGGER.error("Exception: {}", e.getMessage());
                IWRunTimeException.propagate(e, "METADATA_ACCESS_EXCEPTION");
            }

            // A stored count of -1 is treated as 0. For example, -1 with a new count of 320 in
            // OVERWRITE mode gives RowsDeleted 0 and RowsInserted 320.
            oldRowCount = oldRowCount == -1 ? 0 : oldRowCount;
            // An overwrite replaces all rows, so the old and new totals override whatever the
            // subclass reported for deleted and inserted rows. For example, 500 old and 320 new
            // rows give RowsDeleted 500 and RowsInserted 320.
            if (targetNode.getSyncMode() == io.milerix.awb.pipeline.dto.LoadTarget.SyncMode.OVERWRITE) {
                modifiedRecords.put("RowsDeleted", oldRowCount);
                modifiedRecords.put("RowsInserted", newRowCount);
            }

            // Create table metrics and save to metastore
            TableMetrics tableMetrics = metaDataGenerator.getConvertedTableMetrics(newRowCount, targetNode.getSyncMode().toString(), modifiedRecords);
            // Links the metrics record to the table entry found above.
            tableMetrics.setTableId(tableId);
            TableMetricsDAO<TableMetrics> metricsTableRepository = MetadataAccessFactory.getTableMetrics();
            metricsTableRepository.save(tableMetrics);

            LOGGER.debug("Successfully stored target table metrics to metastore");
            LOGGER.debug("{} records were inserted into {}.{}", modifiedRecords.get("RowsInserted"), targetSchemaName,
                    targetTableName);
            LOGGER.debug("{} records were updated in {}.{}", modifiedRecords.get("RowsUpdated"), targetSchemaName,
                    targetTableName);
            LOGGER.debug("{} records were deleted from {}.{}", modifiedRecords.get("RowsDeleted"), targetSchemaName,
                    targetTableName);

            // The summary line, for example "sales.orders has 320 rows", is added only when the
            // target node's updateRowCount returns true for this job.
            if (targetNode.updateRowCount(jobContext)) {
                ProgressUtil.addToJobSummary(jobContext.getJobId(), jobContext.getJobType().name(),
                        String.format("%s.%s has %s rows", targetSchemaName, targetTableName, "" + newRowCount));
            }
        } catch (Exception ex) {
            LOGGER.debug("Error occured while adding target metrics to metastore for {}", targetTableName);
            LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(ex));
            // Any exception reaching here, including one raised by the inner metadata catch, is
            // wrapped with the METASTORE_INSERTS_ERROR code.
            Throwables.propagate(new IWRunTimeException("{METASTORE_INSERTS_ERROR}", ex));
        }
    }
}
