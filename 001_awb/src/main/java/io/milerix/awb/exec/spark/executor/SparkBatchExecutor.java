package io.milerix.awb.exec.spark.executor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.audit.columns.DTAuditColumns;
import io.milerix.awb.exec.spark.schema.SparkSchemaHandler;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.translator.SqlTargetTranslator;
import io.milerix.awb.executor.impl.BatchExecutor;
import io.milerix.awb.executor.impl.Scd2MergeQuery;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;

/**
 * Writes a target on Spark. An overwrite writes the rows to the target's future folder and then
 * makes that the table, so the table keeps its old rows until the new ones are written; an
 * intermediate target (a cut point) is written in place. A merge writes the table's kept rows
 * and the new ones to the future folder in the same way.
 */
public class SparkBatchExecutor extends BatchExecutor {

    private DFSparkSession session;
    private SqlTargetTranslator translator;
    /**
     * A mutable copy, since an ImmutableMap rejects put. A count that no step sets reports 0.
     */
    private final Map<String, Long> modifiedRecords = Maps.newHashMap(ImmutableMap.of("RowsInserted", 0L, "RowsUpdated", 0L, "RowsDeleted", 0L));
    /**
     * Set by executeIncremental and read by executeMerge, so the merge must follow the increment
     * on the same executor.
     */
    private StructType incrementSchema;

    @Override
    protected void init() {
        session = DFSparkSession.getInstance(jobContext);
        translator = (SqlTargetTranslator) task.getSinkTranslator();
        // The database is created first, because saveAsTable cannot create a table in a database
        // that does not exist.
        session.executeStatements(TranslatorUtils.getCreateDatabaseStatement(jobContext, targetNode.getSchemaName()));
    }

    /**
     * Writes the rows to the future folder under a staging table, or, for an intermediate
     * target, straight under the target's table.
     */
    @Override
    protected void executePreOverWrite(TargetNode targetNode) {
        String tableName = targetNode.isIntermediate() ? getTableName() : getStagingTableName();
        // Dropped first so that saveAsTable creates the table afresh, located at the future
        // folder.
        session.executeStatement(String.format("DROP TABLE IF EXISTS %s", tableName));
        getWriter(session.query(translator.getSelectQuery(), translator.getState().getParameters()), SaveMode.Overwrite)
                .option("path", targetNode.getFutureTableLoc()).saveAsTable(tableName);
    }

    /**
     * The staging table becomes the target's table; the old table's rows stay in their folder.
     */
    @Override
    protected void executePostOverWrite(TargetNode targetNode) {
        // The drop must come before the rename, which fails while the name is taken. Between the
        // two statements the target's table does not exist.
        session.executeStatements(Lists.newArrayList(String.format("DROP TABLE IF EXISTS %s", getTableName()),
                String.format("ALTER TABLE %s RENAME TO %s", getStagingTableName(), getTableName())));
    }

    @Override
    protected void executeAppend(TargetNode targetNode) {
        Dataset<Row> rows = session.query(translator.getSelectQuery(), translator.getState().getParameters());
        // count is an action of its own; the insert computes the rows again.
        modifiedRecords.put("RowsInserted", rows.count());
        // The columns are in the table's order (see SchemaSyncExecutor), as insertInto needs.
        rows.write().mode(SaveMode.Append).insertInto(getTableName());
    }

    @Override
    protected boolean isEligibleForMergeOptimization() {
        return targetNode.hasPrimaryPartitions();
    }

    /**
     * Writes the rows of a merge to the target's incremental folder, in folders by the table's
     * partition columns and then by the secondary partition of the natural key (ziw_sec_p), so that
     * an increment with rows always has partition folders.
     */
    @Override
    protected void executeIncremental(TargetNode targetNode) {
        Dataset<Row> rows = session.query(translator.getSelectQuery(), translator.getState().getParameters());
        String secondaryPartition = DTAuditColumns.ZIW_SEC_P.name().toLowerCase();
        // Only added when the query does not give it. pmod keeps the value in [0, n) even for a
        // negative hash: hash -7 with n = 4 gives 1.
        if (!Arrays.asList(rows.columns()).contains(secondaryPartition)) {
            rows = rows.withColumn(secondaryPartition, functions.pmod(functions.hash(targetNode.getNaturalKeyColumns().stream()
                    .map(key -> functions.col(key.getGivenName())).toArray(Column[]::new)), functions.lit(targetNode.getNumSecondaryPartitions())));
        }
        List<String> partitions = targetNode.getPrimaryPartitionColumns().stream().map(Entity::getGivenName).collect(Collectors.toList());
        // The secondary partition comes last, so its folders sit inside those of the primary
        // partitions.
        partitions.add(secondaryPartition);
        // Kept so that the files are read back with these types, rather than with the types
        // inferred from the partition folder names.
        incrementSchema = rows.schema();
        // Overwrite replaces the whole incremental folder, earlier increments included.
        getWriter(rows, SaveMode.Overwrite).partitionBy(partitions.toArray(new String[0]))
                .save(AwbPathUtil.getIncrementalDeltaStoragePath(targetNode));
    }

    /**
     * Merges the increment into the table: the table's rows whose natural key the increment does not
     * have, and the rows of the increment, go to the future folder, which then becomes the table as
     * in an overwrite. Rows of the increment whose key the table has count as updated, the others as
     * inserted. Every partition of the table is written again, so the partition sets are not used.
     * An SCD_2 target keeps the versions of the increment's keys, closed (getSCD2MergedRows).
     */
    @Override
    protected void executeMerge(Set<String> changedPartitions, Set<String> newPartitions) {
        Dataset<Row> table = session.getSpark().table(getTableName());
        Dataset<Row> increment = session.getSpark().read().format(targetNode.getStorageFormat().toLowerCase()).schema(incrementSchema)
                .load(AwbPathUtil.getIncrementalDeltaStoragePath(targetNode))
                .select(Arrays.stream(table.schema().fields()).map(field -> functions.col(field.name()).cast(field.dataType())).toArray(Column[]::new));
        Column sameKey = targetNode.getNaturalKeyColumns().stream()
                .map(key -> table.col(key.getGivenName()).eqNullSafe(increment.col(key.getGivenName()))).reduce(Column::and).get();
        Dataset<Row> merged;
        if (targetNode.isSCD2()) {
            merged = getSCD2MergedRows(table, increment);
        } else {
            // A left semi join counts each increment row with a matching key once, however many
            // table rows share that key.
            long updated = increment.join(table, sameKey, "left_semi").count();
            modifiedRecords.put("RowsUpdated", updated);
            modifiedRecords.put("RowsInserted", increment.count() - updated);
            // unionByName matches columns by name, so the two sides' column order does not matter.
            merged = table.join(increment, sameKey, "left_anti").unionByName(increment);
        }
        try {
            // The merged rows are computed lazily from the table, which must not live in the
            // future folder; otherwise this delete removes the rows the merge reads.
            hdfsUtils.deleteDirIfExists(targetNode.getFutureTableLoc());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        session.executeStatement(String.format("DROP TABLE IF EXISTS %s", getStagingTableName()));
        getWriter(merged, SaveMode.Overwrite)
                .option("path", targetNode.getFutureTableLoc()).saveAsTable(getStagingTableName());
        // The same drop and rename as an overwrite.
        executePostOverWrite(targetNode);
        // From here on the table's rows are those in the future subdirectory.
        targetNode.setCurrDataSubDirectory(targetNode.getFutureSubDirectory());
    }

    /**
     * The rows of a merge into an SCD_2 target (see Scd2MergeQuery), the increment a view of the
     * session. The versions the merge changes count as updated, the rows of the increment as
     * inserted.
     */
    private Dataset<Row> getSCD2MergedRows(Dataset<Row> table, Dataset<Row> increment) {
        initAuditColumnHelper(jobContext.getJobConf());
        String view = String.format("pipeline_%s_%s_increment", jobContext.getPipelineId(), targetNode.getId());
        increment.createOrReplaceTempView(view);
        // The table name is already backquoted; the view name is escaped here.
        Scd2MergeQuery query = new Scd2MergeQuery(targetNode, auditColumnHelper, getTableName(), AwbUtil.escapeSqlIdentifier(view));
        // Spark's count(*) is a bigint, so it is read as a long.
        modifiedRecords.put("RowsUpdated", session.query("SELECT count(*) FROM " + query.getUpdatedRowsFrom()).first().getLong(0));
        modifiedRecords.put("RowsInserted", increment.count());
        return session.query(query.getMergedRowsQuery(Arrays.asList(table.columns())));
    }

    @Override
    protected Map<String, Long> getModifiedRecord() {
        return modifiedRecords;
    }

    @Override
    protected List<ColumnProperties> getTargetSchema() {
        // Read from the catalog after the write, so it is the table's schema, not the query's.
        return SparkSchemaHandler.getColumnProperties(session.getSpark().table(getTableName()).schema());
    }

    @Override
    protected long getTargetRowCount() {
        return session.getSpark().table(getTableName()).count();
    }

    @Override
    protected SupportedExecutionEngines getSupportedEngines() {
        return new SupportedExecutionEngines(Lists.newArrayList(BatchEngine.SPARK), Lists.newArrayList(BatchEngine.SPARK));
    }

    /**
     * The type of each column the target's query gives, by column name.
     */
    @Override
    protected Map<String, String> getCurrentNodeSchema() {
        return Arrays.stream(session.query(translator.getSelectQuery(), translator.getState().getParameters()).schema().fields())
                .collect(Collectors.toMap(field -> field.name(), field -> field.dataType().catalogString()));
    }

    private DataFrameWriter<Row> getWriter(Dataset<Row> rows, SaveMode saveMode) {
        DataFrameWriter<Row> writer = rows.write().mode(saveMode).format(targetNode.getStorageFormat().toLowerCase())
                .partitionBy(targetNode.getPrimaryPartitionColumns().stream().map(Entity::getGivenName).toArray(String[]::new));
        // With no compression set, the format's default applies.
        if (targetNode.getCompressionFormat() != null) {
            writer.option("compression", targetNode.getCompressionFormat());
        }
        return writer;
    }

    private String getTableName() {
        return String.format("`%s`.`%s`", targetNode.getSchemaName(), targetNode.getTableName());
    }

    private String getStagingTableName() {
        // The staging table is in the target's schema, so the rename stays within one database.
        // The pipeline and node ids keep staging tables apart.
        return String.format("`%s`.`pipeline_%s_%s_staging`", targetNode.getSchemaName(), jobContext.getPipelineId(), targetNode.getId());
    }
}
