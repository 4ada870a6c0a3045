/*
 * Runs a batch write of pipeline output into a target table and then records the result in the
 * metastore. execute takes the sink task's TargetNode, opens the filesystem of the target
 * location, lets the subclass initialise, syncs the main table schema, and dispatches on the sync
 * mode to the overwrite, merge or append steps, whose engine-specific parts are abstract hooks.
 * After the write it saves the checkpoint, table entity and optional row metrics, and publishes a
 * schema change event when the sync was additive. The shared fields are filled by execute or
 * syncSchema before init runs, so subclasses can read them from init onward.
 */
package io.milerix.awb.executor.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import io.milerix.adapters.filesystem.HdfsUtils;
import io.milerix.adapters.filesystem.IWFileSystem;
import io.milerix.adapters.filesystem.Location;
import io.milerix.awb.Constants;
import io.milerix.awb.audit.columns.AuditColumnFactory;
import io.milerix.awb.audit.columns.AuditColumnHelper;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.pipeline.dto.convertors.SinkTargetMetastoreObjectConverter;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.awb.sdk.exceptions.ExecutionSessionException;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.task.SinkTaskNode;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.notifications.NotificationUtil;
import io.milerix.metadata.api.dao.metrics.TableMetricsDAO;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.impl.dto.metrics.TableMetrics;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.notification.common.model.message.transformation.SchemaChangeSummary;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BatchExecutor implements TaskExecutor {
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    protected static final String SECONDARY_PARTITION_PREFIX = "ziw_";
    /**
     * matches() accepts names such as ziw_7 or ziw_42, the prefix followed by one or more digits,
     * but not ziw_ alone.
     */
    protected static final Pattern SECONDARY_PARTITION_PATTERN = Pattern.compile("ziw_[0-9]+");
    /**
     * Per-run state, overwritten by each call to execute or syncSchema, so an instance works on
     * one task at a time.
     */
    protected TargetNode targetNode;
    protected SinkTaskNode task;
    protected JobContext jobContext;
    protected TaskExecutorContext taskCtx;
    protected IWFileSystem iwFileSystem;
    protected HdfsUtils hdfsUtils;
    protected AuditColumnHelper auditColumnHelper;
    /**
     * Kept from execute so publishSchemaChangeNotification can read the validator context;
     * syncSchema builds its own instance and does not set this field.
     */
    protected SchemaSyncExecutor schemaSyncExecutor;

    /**
     * Called after the task, context and target node fields are set; in execute the filesystem
     * helpers are ready too, but syncSchema does not set them.
     */
    protected abstract void init();

    /**
     * Adds to the table of the target task the target's new columns, as a schema sync task asks.
     */
    public void syncSchema(Task targetTask, TaskExecutorContext taskExecutorContext) {
        // Same field setup as execute, except that iwFileSystem and hdfsUtils are not opened here.
        jobContext = (JobContext) taskExecutorContext.getContext();
        taskCtx = taskExecutorContext;
        task = (SinkTaskNode) targetTask;
        targetNode = (TargetNode) task.getSink();
        init();
        new SchemaSyncExecutor(targetNode, this).syncMainTableSchema();
    }

    /**
     * Builds the helper from the target's natural keys, secondary partitions, SCD type and Hive
     * compatibility; the deleted-flag column and SCD2 granularity are passed as null when the
     * target has none.
     */
    protected void initAuditColumnHelper(JobConf jobConf){
        String deletedFlagColumnName = null;
        if(targetNode.getDeletedRecordsColumn()!=null){
            deletedFlagColumnName = targetNode.getDeletedRecordsColumn().getInputName();
        }
        String scd2Granularity = null;
        if(targetNode.getSCD2Granularity()!=null){
            scd2Granularity = targetNode.getSCD2Granularity().toString();
        }
        // The configured engine name is upper-cased to match a BatchEngine constant; a name with
        // no matching constant makes valueOf throw IllegalArgumentException.
        BatchEngine batchEngine = BatchEngine.valueOf(jobConf.getExecutionEngine().toUpperCase());
        auditColumnHelper = AuditColumnFactory.getAuditColumnHelper(batchEngine, targetNode.getNaturalKeyColumns(),
                targetNode.getSecondaryPartitionColumns(), targetNode.getNumSecondaryPartitions(), targetNode.getSCDType(),
                deletedFlagColumnName, scd2Granularity, targetNode.isHiveCompatible());
    }
    protected abstract void executePreOverWrite(TargetNode targetNode) throws ExecutionSessionException, IOException ;

    /**
     * Counters keyed RowsInserted, RowsUpdated and RowsDeleted are read by storeTargetMetrics; for
     * OVERWRITE the returned map must accept put, since the inserted and deleted counts are
     * replaced there.
     */
    protected abstract Map<String, Long> getModifiedRecord() ;

    protected abstract void executePostOverWrite(TargetNode targetNode) throws ExecutionSessionException, IOException ;
    /**
     * When true, merge splits incremental partitions into changed and new ones by comparing with
     * the current table's partition directories; otherwise every incremental partition is passed
     * as changed.
     */
    protected abstract boolean isEligibleForMergeOptimization();
    protected abstract void executeIncremental(TargetNode targetNode) throws ExecutionSessionException, IOException;
    /**
     * changedPartitions are in both incremental and current data; newPartitions are only in the
     * incremental data and stay empty unless the merge optimization applies.
     */
    protected abstract void executeMerge(Set<String> changedPartitions, Set<String> newPartitions);
    /**
     * Reached from merge only for the delta storage format, with the incremental data path; this
     * version only logs an error and writes nothing.
     */
    public void mergeTables(String incrementalLoc){
        LOGGER.error("merging tables is only supported for delta storage format");
    }
    protected abstract void executeAppend(TargetNode targetNode) throws ExecutionSessionException, IOException ;
    protected abstract List<ColumnProperties> getTargetSchema();
    protected abstract long getTargetRowCount();
    protected abstract SupportedExecutionEngines getSupportedEngines();

    /**
     * Builds one alternative per primary partition column, each capturing the value after name=;
     * for columns year and month the pattern text is year=(.*)|month=(.*)|.
     */
    protected Pattern getPrimaryPartitionRegex() {
        StringBuffer primaryPartRegex = new StringBuffer();
        targetNode.getPrimaryPartitionColumns()
                .forEach(col -> primaryPartRegex.append(String.format("%s=(.*)|", col.getGivenName())));
        return Pattern.compile(primaryPartRegex.toString());
    }

    @Override
    public void execute(Task batchTask, TaskExecutorContext taskExecutorContext) {
        // Fields are set first because init, the schema sync and every hook read them.
        jobContext = (JobContext) taskExecutorContext.getContext();
        taskCtx = taskExecutorContext;
        task = (SinkTaskNode) batchTask;
        targetNode = (TargetNode) task.getSink();
        try {
            // The filesystem is picked from the target location, so hdfsUtils works on the store
            // that holds the table.
            iwFileSystem = IWFileSystem.getFileSystemFromPath(targetNode.getHdfsLocation());
            hdfsUtils = iwFileSystem.getHdfsUtils();
            init();
            schemaSyncExecutor = new SchemaSyncExecutor(targetNode, this);
            schemaSyncExecutor.syncMainTableSchema();
            switch (targetNode.getSyncMode()) {
                case OVERWRITE:
                    overWrite(targetNode);
                    break;
                case MERGE:
                    merge(targetNode);
                    break;
                case APPEND:
                    executeAppend(targetNode);
                    break;
                default:
                    RuntimeException runtimeException = new RuntimeException(String.format("Unknown syncmode %s !! exiting",
                            targetNode.getSyncMode()));
                    // Throwables.propagate throws, so an unknown mode goes to the catch below and
                    // is wrapped like any other failure, and the metastore is not updated.
                    Throwables.propagate(runtimeException);
            }
            // Reached only after the write step returns normally; for intermediate targets
            // updateMetastore saves just the checkpoint.
            updateMetastore();
            publishSchemaChangeNotification(jobContext, targetNode);
        } catch (Exception e) {
            // Any failure, from the write, the metastore or the notification, is logged and
            // rethrown under DT_BATCH_JOB_EXECUTION_ERROR.
            LOGGER.error("Exception {}", AwbUtil.getErrorMessage(e));
            IWRunTimeException.propagate(e, "DT_BATCH_JOB_EXECUTION_ERROR");
        } finally {
            // shutDown runs after success and failure alike; its own errors are only logged, so
            // they never replace the exception from the try block.
            try {
                shutDown();
            } catch (Exception e) {
                LOGGER.error("Error while trying to shutDown batch query executor: {}",
                        Throwables.getStackTraceAsString(e));
            }
        }
    }


    /**
     * Writes a fresh copy into the future location, then switches the current subdirectory to it.
     * The future location is cleared first except for delta tables and intermediate nodes, so
     * older files there are not mixed with the new output.
     */
    private void overWrite(TargetNode targetNode) throws ExecutionSessionException, IOException {
        String futureTableLoc = targetNode.getFutureTableLoc();
        if (!targetNode.getStorageFormat().equalsIgnoreCase(Constants.FileFormat.DELTA.name())
                && !targetNode.isIntermediate()) {
            LOGGER.debug("Deleting working path {} if exists", futureTableLoc);
            hdfsUtils.deleteDirIfExists(futureTableLoc);
        }
        executePreOverWrite(targetNode);
        //Skip the post-overwrite step and the subDir change for intermediate node
        if(targetNode.isIntermediate())
            return;

        // Intermediate nodes return before this, so their current subdirectory stays as it was.
        executePostOverWrite(targetNode);
        LOGGER.debug("Changing the current Table subdir to {}", targetNode.getFutureSubDirectory());
        // Later steps that read the node's current subdirectory now see the newly written data.
        targetNode.setCurrDataSubDirectory(targetNode.getFutureSubDirectory());
    }

    /**
     * Writes the incremental data first, then folds it into the main table; failures after
     * executeIncremental are rethrown under DT_TARGET_MERGE_ERROR, while a failure in
     * executeIncremental itself is wrapped by execute.
     */
    private void merge(TargetNode targetNode) throws ExecutionSessionException, IOException {
        executeIncremental(targetNode);
        LOGGER.info("Merging rows to the main table for target: {}.", targetNode.getTableName());
        try {
            LOGGER.info("storage format: {}",targetNode.getStorageFormat());

            // If target storage format is delta then merge the incremental data directly into the table
            String incrementalDataStoragePath = AwbPathUtil.getIncrementalDeltaStoragePath(targetNode);
            if(targetNode.getStorageFormat().equalsIgnoreCase(Constants.FileFormat.DELTA.name())) {
                mergeTables(incrementalDataStoragePath);
                return;
            }

            Set<String> incrementalPartitions = hdfsUtils.getSubDirsPartitions(incrementalDataStoragePath);
            // An empty incremental set ends the merge only for Hive-compatible targets; other
            // targets still reach executeMerge, with two empty sets.
            if (incrementalPartitions.size() == 0 && targetNode.isHiveCompatible()) {
                LOGGER.info("Skipping merge as there are no incremental changes.");
                return;
            }
            incrementalPartitions.forEach(partition -> LOGGER.trace("Incremental partition: {}", partition));

            Set<String> changedPartitions;
            Set<String> newPartitions = Sets.newHashSet();
            // Example: incremental {dt=1, dt=2} and existing {dt=1} give changed {dt=1} and new
            // {dt=2}.
            if (isEligibleForMergeOptimization()) {
                Set<String> existingPartitions = hdfsUtils.getSubDirsPartitions(targetNode.getCurrentTableLoc());
                existingPartitions.forEach(partition -> LOGGER.trace("Existing partition: {}", partition));

                changedPartitions = Sets.newHashSet();
                LOGGER.trace("Current table loc: {}", targetNode.getCurrentTableLoc());
                existingPartitions.forEach(partition -> LOGGER.trace("Existing partition: {}", partition));
                for (String partition : incrementalPartitions) {
                    if (existingPartitions.contains(partition)) {
                        changedPartitions.add(partition);
                    } else {
                        newPartitions.add(partition);
                    }
                }
            } else {
                // The incremental set itself is used as the changed set, and new stays empty.
                changedPartitions = incrementalPartitions;
            }
            changedPartitions.forEach(partition -> LOGGER.trace("Changed partition: {}", partition));
            newPartitions.forEach(partition -> LOGGER.trace("New partition: {}", partition));

            executeMerge(changedPartitions, newPartitions);
        } catch (Exception e) {
            LOGGER.error("Exception {}", AwbUtil.getErrorMessage(e));
            IWRunTimeException.propagate(e, "DT_TARGET_MERGE_ERROR");
        }
    }

    /**
     * Moves each changed partition directory from the merged root to the same name under the main
     * root, e.g. dt=1 goes from mergedRoot/dt=1 to mainRoot/dt=1, a separator being added only
     * when a root lacks one. Moves run one at a time, so an IOException midway leaves the earlier
     * partitions already moved.
     */
    protected void moveMergedPartitions(Location mainLocation, Location mergedLocation, Set<String> changedPartitions) throws IOException {
        for (String changedPartition : changedPartitions) {
            String source = Util.addSeparatorIfNotExists(mergedLocation.toString()) + changedPartition;
            String destination = Util.addSeparatorIfNotExists(mainLocation.toString()) + changedPartition;
            LOGGER.debug("Moving from {} to {}", source, destination);
            hdfsUtils.moveDirToDir(source, destination);
        }
    }


    /**
     * This version only logs; execute calls it from its finally block, so an override runs after
     * both success and failure.
     */
    protected void shutDown() {
        LOGGER.info("Shutdown hock called");
    }

    /**
     * Order: checkpoint first, even for intermediate nodes, then the table entity, then optional
     * row metrics, then a job summary line.
     */
    protected void updateMetastore() throws SQLException {
        String schemaName = targetNode.getSchemaName();
        String tableName = targetNode.getTableName();
        MetaStoreObjectGenerator metaDataGenerator = null;
        LOGGER.debug("Updating target checkpoint {} {}", targetNode.getId(), targetNode.getCheckpoint().toString());
        jobContext.getAuditControlContext().updateTargetCheckpoint(targetNode.getId(), targetNode.getCheckpoint());

        //Do not post update of schema to metastore for intermediate nodes
        if(targetNode.isIntermediate())
            return;
        if(shouldUpdateMetaStore()) {
            LOGGER.debug("Storing target table schema to mongo for {}", targetNode.getId());
            // getTargetSchema is read after the write, so the stored schema reflects the table as
            // written.
            metaDataGenerator = new SinkTargetMetastoreObjectConverter(targetNode, jobContext, getTargetSchema());
            try {
                TableDAO<PipelineTableEntity> tableRepository = MetadataAccessFactory.getTable();
                PipelineTableEntity pipelineTableEntity = tableRepository.getOne(schemaName, tableName);
                // The table must already be in the metastore; its id is copied onto the converted
                // entity so saveTable updates that record.
                Preconditions.checkNotNull(pipelineTableEntity.getId(), "no existing table in metastore");
                PipelineTableEntity convertedTable = metaDataGenerator.getConvertedTable();
                convertedTable.setId(pipelineTableEntity.getId());
                // A stored state is kept; without one, the converted entity's own state is saved.
                if(pipelineTableEntity.getState()!=null) {
                    convertedTable.setState(pipelineTableEntity.getState());
                }
                convertedTable.setStateModifiedBy(jobContext.getJobId());
                convertedTable.setCreatedBy(jobContext.getJobUser());
                LOGGER.info("Saving table {}",convertedTable);
                tableRepository.saveTable(convertedTable);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Exception: {}", e.getMessage());
                // Rethrown as METADATA_ACCESS_EXCEPTION, which execute catches and wraps again.
                IWRunTimeException.propagate(e, "METADATA_ACCESS_EXCEPTION");
            }
        }
        if (JobConf.getInstance().pipelineTargetRowCountEnabled()) {
            // storeTargetMetrics uses metaDataGenerator, which was set above because
            // shouldUpdateMetaStore returns true.
            storeTargetMetrics(jobContext, getTargetRowCount(), getModifiedRecord(), metaDataGenerator);
        }
        ProgressUtil.addToJobSummary(jobContext.getJobId(), JobType.AWB_BATCH.name(),
                String.format("Completed %s to target table %s.%s", targetNode.getSyncMode().name(), schemaName, tableName));
    }

    private boolean shouldUpdateMetaStore() {
        // Always true, so every non-intermediate target gets its table entity saved.
        return true;
    }
    /**
     * Publishes only for non-intermediate targets whose schema sync was additive; it reads
     * schemaSyncExecutor, so it works only after execute has created that field.
     */
    private void publishSchemaChangeNotification(JobContext jobContext,TargetNode targetNode) {
        if(targetNode.isIntermediate())
            return;
        if(!schemaSyncExecutor.getSchemaValidatorContext().isAdditive())
            return;
        SchemaChangeSummary schemaChangeSummary = new SchemaChangeSummary(targetNode.getReferenceTableId(), targetNode.getTableName(),
                targetNode.getSchemaName());
        NotificationUtil.publishSchemaChangeEvent(jobContext.getJobId(), jobContext.getPipelineId(), jobContext.getPipelineName(), EntityType.pipeline,
                schemaChangeSummary, jobContext.getDelegationToken());
    }
    /**
     * Saves the new row count on the table entity, then a metrics record. The stored count is read
     * before the new one is set, and -1 is treated as 0. Example: OVERWRITE with old 500 and new
     * 300 stores RowsDeleted 500 and RowsInserted 300, replacing the values from
     * getModifiedRecord; other modes keep the map as given.
     */
    public void storeTargetMetrics(JobContext jobContext, long newRowCount, Map<String, Long> modifiedRecords,
                                   MetaStoreObjectGenerator metaDataGenerator) {
        String targetSchemaName = targetNode.getSchemaName();
        String targetTableName = targetNode.getTableName();

        LOGGER.debug("Storing target table metrics to metastore for: " + targetTableName);
        try {
            long oldRowCount = 0;
            String tableId = null;
            try {
                LOGGER.debug("Trying to fetch old row count");
                TableDAO tableRepository = MetadataAccessFactory.getTable();
                PipelineTableEntity pipelineTableEntity = (PipelineTableEntity) tableRepository.getOne(targetNode.getSchemaName(), targetNode.getTableName());
                tableId = pipelineTableEntity.getId();
                Preconditions.checkNotNull(tableId, "no existing table in metastore");
                PipelineTableEntity convertedTable = metaDataGenerator.getConvertedTable();
                oldRowCount = tableRepository.getExistingTableCount(convertedTable);
                convertedTable.setRowCount(newRowCount);
                if(pipelineTableEntity.getState()!=null) {
                    convertedTable.setState(pipelineTableEntity.getState());
                }
                convertedTable.setStateModifiedBy(jobContext.getJobId());
                convertedTable.setCreatedBy(jobContext.getJobUser());
                LOGGER.info("Saving table {}",convertedTable);
                tableRepository.saveTable(convertedTable);
            } catch (Exception e) {
                LOGGER.error("Exception: {}", e.getMessage());
                e.printStackTrace();
                // This rethrow is caught by the outer catch and wrapped again as
                // METASTORE_INSERTS_ERROR, so no metrics record is saved.
                IWRunTimeException.propagate(e, "METADATA_ACCESS_EXCEPTION");
            }

            oldRowCount = oldRowCount == -1 ? 0 : oldRowCount;
            if (targetNode.getSyncMode() == TargetNode.SyncMode.OVERWRITE) {
                modifiedRecords.put("RowsDeleted", oldRowCount);
                modifiedRecords.put("RowsInserted", newRowCount);
            }
            TableMetrics tableMetrics = metaDataGenerator.getConvertedTableMetrics(newRowCount, targetNode.getSyncMode().toString(), modifiedRecords);
            LOGGER.debug("Setting table id target metrics {}", tableId);
            // tableId comes from the entity fetched above and links the metrics record to that
            // table.
            tableMetrics.setTableId(tableId);
            TableMetricsDAO<TableMetrics> metricsTableRepository = MetadataAccessFactory.getTableMetrics();
            metricsTableRepository.save(tableMetrics);
            LOGGER.debug("Successfully stored target table metrics to metastore");

            LOGGER.debug("{} records were inserted into {}.{}", modifiedRecords.get("RowsInserted"), targetSchemaName, targetTableName);
            LOGGER.debug("{} records were updated in {}.{}", modifiedRecords.get("RowsUpdated"), targetSchemaName, targetTableName);
            LOGGER.debug("{} records were deleted from {}.{}", modifiedRecords.get("RowsDeleted"), targetSchemaName, targetTableName);

            ProgressUtil.addToJobSummary(jobContext.getJobId(), jobContext.getJobType().name(), String.format("%s.%s has %s rows", targetSchemaName,
                    targetTableName, "" + newRowCount));

        } catch (Exception ex) {
            LOGGER.debug("Error occured while adding target metrics to metastore for {}", targetTableName);
            LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(ex));
            Throwables.propagate(new IWRunTimeException("{METASTORE_INSERTS_ERROR}", ex));
        }
    }

    public JobContext getJobContext() {
        return jobContext;
    }

    protected abstract Map<String, String> getCurrentNodeSchema();
}
