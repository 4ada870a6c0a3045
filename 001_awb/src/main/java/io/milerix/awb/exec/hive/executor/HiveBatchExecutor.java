package io.milerix.awb.exec.hive.executor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.exec.hive.schema.HiveSchemaHandler;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.exec.hive.translator.HiveTargetTranslator;
import io.milerix.awb.executor.impl.BatchExecutor;
import io.milerix.awb.executor.impl.Scd2MergeQuery;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.awb.translator.TargetTranslatorUtils;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Writes a target on Hive. An overwrite makes a table over the target's future folder, under a
 * staging name, inserts the rows and then makes that the table, so the table keeps its old rows
 * until the new ones are written; an intermediate target (a cut point) is made and written in
 * place. An append inserts the rows into the table. A merge writes the table's kept rows and the
 * new ones to the future folder in the same way.
 */
public class HiveBatchExecutor extends BatchExecutor {

    private HiveSession session;
    private HiveTargetTranslator translator;
    /**
     * A mutable copy, since the counts are replaced per run; all three start at 0, and
     * getModifiedRecord hands out this map itself.
     */
    private final Map<String, Long> modifiedRecords = Maps.newHashMap(ImmutableMap.of("RowsInserted", 0L, "RowsUpdated", 0L, "RowsDeleted", 0L));

    @Override
    protected void init() {
        session = new HiveSession(jobContext);
        translator = (HiveTargetTranslator) task.getSinkTranslator();
        // The target's schema is made before any statement names a table in it.
        session.executeStatements(TranslatorUtils.getCreateDatabaseStatement(jobContext, targetNode.getSchemaName()));
    }

    @Override
    protected void executePreOverWrite(TargetNode targetNode) {
        // An intermediate target is written under its own name; any other target is written under
        // the staging name until executePostOverWrite.
        String tableName = targetNode.isIntermediate() ? targetNode.getTableName() : getStagingTableName();
        createTable(tableName);
        insert(tableName, true);
    }

    /**
     * The staging table becomes the target's table; the old table's rows stay in their folder.
     */
    @Override
    protected void executePostOverWrite(TargetNode targetNode) {
        // The drop comes first because the rename fails while the target's name is taken. Between
        // the two statements the target table does not exist.
        session.executeStatements(Lists.newArrayList(String.format("DROP TABLE IF EXISTS %s", getQualifiedName(targetNode.getTableName())),
                String.format("ALTER TABLE %s RENAME TO %s", getQualifiedName(getStagingTableName()), getQualifiedName(targetNode.getTableName()))));
    }

    @Override
    protected void executeAppend(TargetNode targetNode) {
        // Inserted rows are the count after minus the count before, e.g. 100 rows before and 130
        // after give 30.
        long rowCount = getTargetRowCount();
        insert(targetNode.getTableName(), false);
        modifiedRecords.put("RowsInserted", getTargetRowCount() - rowCount);
    }

    @Override
    protected boolean isEligibleForMergeOptimization() {
        // Only a target with primary partitions qualifies.
        return targetNode.hasPrimaryPartitions();
    }

    /**
     * Writes the rows of a merge to a table over the target's incremental folder, with the columns
     * of the target's table, partitioned by its partition columns and then by the secondary
     * partition (ziw_sec_p, the value the Hive audit columns give it where the rows have none), so
     * that an increment with rows always has partition folders.
     */
    @Override
    protected void executeIncremental(TargetNode targetNode) throws IOException {
        // The helper must be set up before the secondary partition's name is read.
        initAuditColumnHelper(jobContext.getJobConf());
        String secondaryPartition = auditColumnHelper.getSecPartitionColumnName();
        // These are the columns of the target's existing table, so the table must already exist.
        List<TableColumn> columns = new HiveSchemaHandler().getTableSchema(jobContext, targetNode.getSchemaName(), targetNode.getTableName(), true);
        // The secondary partition is removed wherever it stands and added back last; Hive puts
        // partition columns after the data columns, and its value then takes the last select
        // position.
        boolean hasSecondaryPartition = columns.removeIf(column -> column.getName().equalsIgnoreCase(secondaryPartition));
        columns.add(new TableColumn(secondaryPartition, "int"));
        // Partition order is the target's partitions, then the secondary one, matching the column
        // order.
        List<String> partitions = translator.getPartitionColumns();
        partitions.add(secondaryPartition);
        // Key false holds the data column definitions and key true the partition ones; true is
        // never empty, since the secondary partition is always there.
        Map<Boolean, String> definitions = columns.stream().collect(Collectors.partitioningBy(column -> partitions.contains(column.getName()),
                Collectors.mapping(column -> AwbUtil.escapeSqlIdentifier(column.getName()) + " " + column.getType(), Collectors.joining(", "))));
        List<String> values = columns.stream().map(column -> AwbUtil.escapeSqlIdentifier(column.getName())).collect(Collectors.toList());
        // A table without the column gets its value from the audit expression, under the column's
        // name.
        if (!hasSecondaryPartition) {
            values.set(values.size() - 1, auditColumnHelper.getSecPartitionValueExpression() + " AS " + AwbUtil.escapeSqlIdentifier(secondaryPartition));
        }
        // Files of an earlier increment are removed, or the external table over the folder would
        // read them too.
        hdfsUtils.deleteDirIfExists(AwbPathUtil.getIncrementalDeltaStoragePath(targetNode));
        session.executeStatement(String.format("DROP TABLE IF EXISTS %s", getIncrementTableName()));
        session.executeStatement(String.format("CREATE EXTERNAL TABLE %s (%s) PARTITIONED BY (%s) STORED AS %s LOCATION :location",
                getIncrementTableName(), definitions.get(false), definitions.get(true), targetNode.getStorageFormat()),
                ImmutableMap.of("location", AwbPathUtil.getIncrementalDeltaStoragePath(targetNode)));
        // An overwriting insert with the partition columns given, so rows go to their partition
        // folders.
        session.executeStatement(translator.getInsertStatement(getIncrementTableName(), values, partitions, true), translator.getState().getParameters());
    }

    /**
     * Merges the increment into the table: the table's rows whose natural key the increment does not
     * have, and the rows of the increment, go to the future folder under the staging table (a
     * statement may not overwrite the table it reads), which then becomes the table as in an
     * overwrite. Rows of the increment whose key the table has count as updated, the others as
     * inserted. Every partition of the table is written again, so the partition sets are not used.
     * An SCD_2 target keeps the versions of the increment's keys, closed (see Scd2MergeQuery): the
     * versions the merge changes count as updated, the rows of the increment as inserted.
     */
    @Override
    protected void executeMerge(Set<String> changedPartitions, Set<String> newPartitions) {
        String table = getQualifiedName(targetNode.getTableName());
        // <=> is null-safe equality, so NULL keys match NULL keys; e.g. keys id and region give
        // "t.`id` <=> i.`id` AND t.`region` <=> i.`region`".
        String sameKey = targetNode.getNaturalKeyColumns().stream()
                .map(key -> String.format("t.%1$s <=> i.%1$s", AwbUtil.escapeSqlIdentifier(key.getGivenName()))).collect(Collectors.joining(" AND "));
        Scd2MergeQuery scd2 = new Scd2MergeQuery(targetNode, auditColumnHelper, table, getIncrementTableName());
        if (targetNode.isSCD2()) {
            // The counts are taken before the table is rewritten, since they compare the increment
            // with the old rows.
            modifiedRecords.put("RowsUpdated", count(scd2.getUpdatedRowsFrom()));
            modifiedRecords.put("RowsInserted", count(getIncrementTableName()));
        } else {
            // A semi join counts each increment row once, however many table rows share its key;
            // e.g. 10 increment rows of which 4 have keys in the table give 4 updated and 6
            // inserted.
            long updated = count(String.format("%s i LEFT SEMI JOIN %s t ON %s", getIncrementTableName(), table, sameKey));
            modifiedRecords.put("RowsUpdated", updated);
            modifiedRecords.put("RowsInserted", count(getIncrementTableName()) - updated);
        }
        try {
            // The future folder is emptied so the staging table made over it holds only what this
            // merge writes.
            hdfsUtils.deleteDirIfExists(targetNode.getFutureTableLoc());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        createTable(getStagingTableName());
        // The select follows the staging table's column order.
        List<String> columns = new HiveSchemaHandler().getTableSchema(jobContext, targetNode.getSchemaName(), getStagingTableName(), true).stream()
                .map(TableColumn::getName).collect(Collectors.toList());
        // %1$s reuses the column list and %3$s the increment table for the UNION ALL part, which
        // takes every increment row.
        String rows = targetNode.isSCD2() ? scd2.getMergedRowsQuery(columns) : String.format("SELECT %s FROM %s t WHERE NOT EXISTS "
                + "(SELECT 1 FROM %s i WHERE %s)\nUNION ALL SELECT %1$s FROM %3$s", columns.stream().map(AwbUtil::escapeSqlIdentifier)
                .collect(Collectors.joining(", ")), table, getIncrementTableName(), sameKey);
        // The increment table is dropped after the insert, in the same batch.
        session.executeStatements(Lists.newArrayList(String.format("INSERT OVERWRITE TABLE %s%s\n%s", getQualifiedName(getStagingTableName()),
                HiveTargetTranslator.getPartitionClause(translator.getPartitionColumns()), rows),
                String.format("DROP TABLE %s", getIncrementTableName())));
        // The staging table now replaces the target, as in an overwrite.
        executePostOverWrite(targetNode);
        // The table now reads from the future folder, so that becomes its current data folder.
        targetNode.setCurrDataSubDirectory(targetNode.getFutureSubDirectory());
    }

    @Override
    protected Map<String, Long> getModifiedRecord() {
        return modifiedRecords;
    }

    @Override
    protected List<ColumnProperties> getTargetSchema() {
        List<ColumnProperties> columns = Lists.newArrayList();
        // LIMIT 0 yields the column metadata with no rows.
        session.executeQuery(String.format("SELECT * FROM %s LIMIT 0", getQualifiedName(targetNode.getTableName())),
                rows -> columns.addAll(HiveSchemaHandler.getColumnProperties(rows.getMetaData())));
        return columns;
    }

    @Override
    protected long getTargetRowCount() {
        return count(getQualifiedName(targetNode.getTableName()));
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
        // LIMIT goes on its own line so it still applies when the query ends in a -- comment.
        session.executeQuery(translator.getSelectQuery() + "\nLIMIT 0", translator.getState().getParameters(), rows -> new HiveSchemaHandler()
                .getObjectSchema(rows.getMetaData()).forEach(column -> schema.put(column.getName(), column.getType())));
        return schema;
    }

    /**
     * An empty table of the target's columns over its future folder, made anew.
     */
    private void createTable(String tableName) {
        // Columns come from the node's query (getCurrentNodeSchema), not from any existing table;
        // CREATE has no IF NOT EXISTS, hence the drop.
        session.executeStatements(Lists.newArrayList(String.format("DROP TABLE IF EXISTS %s", getQualifiedName(tableName)),
                new TargetTranslatorUtils(targetNode).getHiveCompatibleCreateTableStmt(targetNode.getSchemaName(), tableName,
                        getCurrentNodeSchema(), targetNode.getFutureTableLoc(), !targetNode.isIntermediate())));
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
        // E.g. schema sales and table orders give `sales`.`orders`.
        return String.format("`%s`.`%s`", targetNode.getSchemaName(), tableName);
    }

    private String getStagingTableName() {
        // Unqualified, e.g. pipeline 12 and node 7 give pipeline_12_7_staging; one staging table
        // per pipeline and target node.
        return String.format("pipeline_%s_%s_staging", jobContext.getPipelineId(), targetNode.getId());
    }

    private String getIncrementTableName() {
        // Unlike the staging name, this one is already schema-qualified.
        return getQualifiedName(String.format("pipeline_%s_%s_increment", jobContext.getPipelineId(), targetNode.getId()));
    }

    private long count(String from) {
        AtomicLong count = new AtomicLong();
        session.executeQuery(String.format("SELECT count(*) FROM %s", from), rows -> {
            // count(*) always returns one row, so next() is not checked.
            rows.next();
            count.set(rows.getLong(1));
        });
        return count.get();
    }
}
