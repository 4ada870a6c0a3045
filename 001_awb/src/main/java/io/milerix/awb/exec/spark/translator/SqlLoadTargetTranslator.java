package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.task.LoadTargetSqlTaskNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.TranslatorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

/**
 * Base of the translators of the load targets, which write to a store outside the Spark catalog
 * through the store's Spark data source. The query selects the target's columns under their given
 * names; the task hands its rows to the translator, which writes them.
 */
public abstract class SqlLoadTargetTranslator<T extends LoadTarget> extends SqlTranslator<T> implements SparkLoadTargetTranslator {

    /**
     * The option of the warehouse data sources holding the SQL run after the write (';'
     * separated).
     */
    protected static final String POST_ACTIONS = "postactions";

    /**
     * Set by getSelectQuery. Until then it is null, and every output reads its input column.
     */
    private Map<String, String> auditColumnValues;

    protected SqlLoadTargetTranslator(T node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public TaskNode translate() {
        return new LoadTargetSqlTaskNode(this, getViewOutputKey(node), getSampleViewLimit());
    }

    @Override
    public String getSelectQuery(Map<String, String> auditColumnValues) {
        // This must be stored before the query is built, because getNodeQuery reads it through
        // getValue.
        this.auditColumnValues = auditColumnValues;
        // state.getQuery first makes the custom nodes' views, then puts the node queries before
        // this SELECT as common table expressions.
        return state.getQuery(getNodeQuery());
    }

    @Override
    protected String getNodeQuery() {
        String columns = getTargetColumns().stream()
                .map(output -> String.format("%s AS %s", getValue(output), output.getOutputName(node)))
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s FROM (%s) t", columns, getInputQuery());
    }

    private String getValue(Entity output) {
        // Only an output linked to a node output whose given name is a key takes the audit value.
        // A key mapped to null gives the SQL literal NULL.
        if (auditColumnValues != null && output.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.NODE_OUTPUT
                && auditColumnValues.containsKey(output.getGivenName())) {
            String value = auditColumnValues.get(output.getGivenName());
            return value == null ? "NULL" : value;
        }
        return output.getInputName();
    }

    /**
     * The columns written, in the target's order: those passed on and not excluded.
     */
    public List<Entity> getTargetColumns() {
        return getOutputColumns(node).stream().filter(output -> !output.shouldExclude()).collect(Collectors.toList());
    }

    public T getTargetNode() {
        return node;
    }

    public SqlTranslatorState getState() {
        return state;
    }

    /**
     * The table of the target's schema with the given name.
     */
    protected String getQualifiedName(String table) {
        return String.format("%s.%s", node.getSchemaName(), table);
    }

    protected SparkSession getSpark() {
        return DFSparkSession.getInstance(jobContext).getSpark();
    }

    /**
     * The options of the data source set by a list of key=value settings.
     */
    protected static Map<String, String> getOptions(List<String> settings) {
        // A copy the caller may add options to.
        return new HashMap<>(PipelineUtil.getKeyValueConfigMap(settings));
    }

    protected static SaveMode getSaveMode(LoadTarget.SyncMode syncMode) {
        // Every mode other than OVERWRITE appends, MERGE included. saveOrMerge handles MERGE
        // before this is reached.
        return syncMode == LoadTarget.SyncMode.OVERWRITE ? SaveMode.Overwrite : SaveMode.Append;
    }

    /**
     * Writes the rows into the table through the data source, in the given mode.
     */
    protected static void save(Dataset<Row> rows, String format, Map<String, String> options, String table, SaveMode mode) {
        // "dbtable" is set after the options, so it replaces any "dbtable" the settings give.
        rows.write().format(format).options(options).option("dbtable", table).mode(mode).save();
    }

    /**
     * Writes the rows through the data source: into the table, or, for a merge, into the staging
     * table, which the warehouse then merges into the table (getMergeActions).
     */
    protected void saveOrMerge(Dataset<Row> rows, String format, Map<String, String> options, String stagingTableName,
                               List<Entity> naturalKeyColumns, LoadTarget.SyncMode syncMode) {
        String table = getQualifiedName(node.getTableName());
        if (syncMode == LoadTarget.SyncMode.MERGE) {
            String stagingTable = getQualifiedName(stagingTableName);
            // A copy, so the caller's options never carry the merge's post actions.
            Map<String, String> mergeOptions = new HashMap<>(options);
            mergeOptions.put(POST_ACTIONS, getMergeActions(table, stagingTable, naturalKeyColumns));
            // The staging table is overwritten, so it holds only this write's rows when the post
            // actions merge it.
            save(rows, format, mergeOptions, stagingTable, SaveMode.Overwrite);
        } else {
            save(rows, format, options, table, getSaveMode(syncMode));
        }
    }

    protected long count(String format, Map<String, String> options, String table) {
        return getSpark().read().format(format).options(options).option("dbtable", table).load().count();
    }

    /**
     * The warehouse SQL that merges the staging table into the table: the rows of the table with
     * the natural key of a staged row are replaced by the staged rows, then the staging table is
     * dropped.
     */
    protected String getMergeActions(String table, String stagingTable, List<Entity> naturalKeyColumns) {
        // Example: key "id", staging s.stg and table s.tbl give s.stg."id" = s.tbl."id". Several
        // keys are joined by AND.
        String keysMatch = naturalKeyColumns.stream()
                .map(key -> String.format("%2$s.%1$s = %3$s.%1$s", quote(key.getGivenName()), stagingTable, table))
                .collect(Collectors.joining(" AND "));
        String columns = getTargetColumns().stream().map(column -> quote(column.getGivenName())).collect(Collectors.joining(", "));
        // The statements are separated by ';' as POST_ACTIONS takes them. DELETE runs before
        // INSERT, so a key's old rows are replaced, not doubled. The columns follow
        // getTargetColumns' order.
        return String.format("DELETE FROM %1$s WHERE EXISTS (SELECT 1 FROM %2$s WHERE %3$s);"
                + "INSERT INTO %1$s (%4$s) SELECT %4$s FROM %2$s;DROP TABLE %2$s", table, stagingTable, keysMatch, columns);
    }

    private static String quote(String identifier) {
        // Double quotes delimit the identifier in the warehouse SQL, so the given name keeps its
        // case.
        return String.format("\"%s\"", identifier);
    }
}
