package io.milerix.awb.exec.hive.executor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.hive.schema.HiveSchemaHandler;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.exec.hive.translator.HiveTargetTranslator;
import io.milerix.awb.executor.impl.BatchExecutor;
import io.milerix.awb.executor.impl.SchemaSyncExecutor;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.task.SinkTaskNode;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.translator.TargetTranslatorUtils;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Writes a target on Hive. An overwrite makes a table over the target's future folder, under a
 * staging name, inserts the rows and then makes that the table, so the table keeps its old rows
 * until the new ones are written; an intermediate target (a cut point) is made and written in
 * place. An append inserts the rows into the table.
 */
public class HiveBatchExecutor extends BatchExecutor {

    private HiveSession session;
    private HiveTargetTranslator translator;
    private final Map<String, Long> modifiedRecords = Maps.newHashMap(ImmutableMap.of("RowsInserted", 0L, "RowsUpdated", 0L, "RowsDeleted", 0L));

    @Override
    protected void init() {
        session = new HiveSession(jobContext);
        translator = (HiveTargetTranslator) task.getSinkTranslator();
        session.executeStatements(TranslatorUtils.getCreateDatabaseStatement(jobContext, targetNode.getSchemaName()));
    }

    /**
     * Adds to the table of the target task the target's new columns, as a schema sync task asks.
     */
    public void syncSchema(Task targetTask, TaskExecutorContext taskExecutorContext) {
        jobContext = (JobContext) taskExecutorContext.getContext();
        taskCtx = taskExecutorContext;
        task = (SinkTaskNode) targetTask;
        targetNode = (TargetNode) task.getSink();
        init();
        new SchemaSyncExecutor(targetNode, this).syncMainTableSchema();
    }

    @Override
    protected void executePreOverWrite(TargetNode targetNode) {
        String tableName = targetNode.isIntermediate() ? targetNode.getTableName() : getStagingTableName();
        session.executeStatements(Lists.newArrayList(String.format("DROP TABLE IF EXISTS %s", getQualifiedName(tableName)),
                new TargetTranslatorUtils(targetNode).getHiveCompatibleCreateTableStmt(targetNode.getSchemaName(), tableName,
                        getCurrentNodeSchema(), targetNode.getFutureTableLoc(), !targetNode.isIntermediate())));
        insert(tableName, true);
    }

    /**
     * The staging table becomes the target's table; the old table's rows stay in their folder.
     */
    @Override
    protected void executePostOverWrite(TargetNode targetNode) {
        session.executeStatements(Lists.newArrayList(String.format("DROP TABLE IF EXISTS %s", getQualifiedName(targetNode.getTableName())),
                String.format("ALTER TABLE %s RENAME TO %s", getQualifiedName(getStagingTableName()), getQualifiedName(targetNode.getTableName()))));
    }

    @Override
    protected void executeAppend(TargetNode targetNode) {
        long rowCount = getTargetRowCount();
        insert(targetNode.getTableName(), false);
        modifiedRecords.put("RowsInserted", getTargetRowCount() - rowCount);
    }

    @Override
    protected boolean isEligibleForMergeOptimization() {
        return targetNode.hasPrimaryPartitions();
    }

    @Override
    protected void executeIncremental(TargetNode targetNode) {
        throw new UnsupportedOperationException("MERGE into a target is not supported by the Hive engine");
    }

    @Override
    protected void executeMerge(Set<String> changedPartitions, Set<String> newPartitions) {
        throw new UnsupportedOperationException("MERGE into a target is not supported by the Hive engine");
    }

    @Override
    protected Map<String, Long> getModifiedRecord() {
        return modifiedRecords;
    }

    @Override
    protected List<ColumnProperties> getTargetSchema() {
        List<ColumnProperties> columns = Lists.newArrayList();
        session.executeQuery(String.format("SELECT * FROM %s LIMIT 0", getQualifiedName(targetNode.getTableName())),
                rows -> columns.addAll(HiveSchemaHandler.getColumnProperties(rows.getMetaData())));
        return columns;
    }

    @Override
    protected long getTargetRowCount() {
        AtomicLong count = new AtomicLong();
        session.executeQuery(String.format("SELECT count(*) FROM %s", getQualifiedName(targetNode.getTableName())), rows -> {
            rows.next();
            count.set(rows.getLong(1));
        });
        return count.get();
    }

    @Override
    protected SupportedExecutionEngines getSupportedEngines() {
        return new SupportedExecutionEngines(Lists.newArrayList(BatchEngine.HIVE, BatchEngine.SPARK), Lists.newArrayList(BatchEngine.HIVE));
    }

    /**
     * The type of each column the target's query gives, by column name; HiveServer2 compiles the
     * query and returns no row.
     */
    @Override
    protected Map<String, String> getCurrentNodeSchema() {
        Map<String, String> schema = Maps.newLinkedHashMap();
        session.executeQuery(translator.getSelectQuery() + "\nLIMIT 0", translator.getState().getParameters(), rows -> new HiveSchemaHandler()
                .getObjectSchema(rows.getMetaData()).forEach(column -> schema.put(column.getName(), column.getType())));
        return schema;
    }

    /**
     * Inserts the target's rows into the table, the columns in the table's order.
     */
    private void insert(String tableName, boolean overwrite) {
        List<String> columns = new HiveSchemaHandler().getTableSchema(jobContext, targetNode.getSchemaName(), tableName, true).stream()
                .map(TableColumn::getName).collect(Collectors.toList());
        session.executeStatement(translator.getInsertStatement(getQualifiedName(tableName), columns, overwrite), translator.getState().getParameters());
    }

    private String getQualifiedName(String tableName) {
        return String.format("`%s`.`%s`", targetNode.getSchemaName(), tableName);
    }

    private String getStagingTableName() {
        return String.format("pipeline_%s_%s_staging", jobContext.getPipelineId(), targetNode.getId());
    }
}
