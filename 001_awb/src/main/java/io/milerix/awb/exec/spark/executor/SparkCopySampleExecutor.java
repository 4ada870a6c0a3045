package io.milerix.awb.exec.spark.executor;

import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.schema.SparkSchemaHandler;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.executor.impl.CopySampleExecutor;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.schema.BaseSchemaHandler;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.task.impl.CopySampleTaskNode;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.column.TableColumn;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.SaveMode;

/**
 * Copies the sample of a source table into the pipeline's table of the source node, on Spark.
 */
public class SparkCopySampleExecutor extends CopySampleExecutor {

    protected String pipelineTable;

    @Override
    protected void preExecute(Task node, JobContext jobContext) {
        sourceNode = ((CopySampleTaskNode) node).getSourceNode();
        setup(jobContext);
        // Needs sourceNode, which is set above. Backticks keep the workspace schema and the table
        // name one identifier each in Spark SQL.
        pipelineTable = String.format("`%s`.`%s`", JobConf.getInstance().getAWBWorkspaceSchema(),
                PipelineUtil.getInteractiveModeIntermediateTableName(jobContext.getPipelineId(), sourceNode.getId()));
    }

    /**
     * An empty table with the source's columns over the pipeline's sample folder, in the storage
     * format the samples are written in.
     */
    @Override
    protected void createSampleTable() {
        // The workspace schema must exist before saveAsTable can put a table in it.
        executeQueries(TranslatorUtils.getCreateDatabaseStatement(jobContext, JobConf.getInstance().getAWBWorkspaceSchema()));
        // Any older table of this name is dropped first, so the new table takes the source's
        // current columns.
        executeQueries(Lists.newArrayList(getDropTableStmt()));
        // limit(0) carries the source's columns but writes no rows. With a path, the table is
        // external over pipelineSampleLocation, and Overwrite replaces what that folder holds.
        DFSparkSession.getInstance(jobContext).getSpark().table(String.format("`%s`.`%s`", sourceNode.getSchemaName(), sourceNode.getTableName())).limit(0)
                .write().mode(SaveMode.Overwrite).format(PipelineUtil.getDefaultStorageFormat().toLowerCase())
                .option("path", pipelineSampleLocation).saveAsTable(pipelineTable);
    }

    /**
     * The global sample is kept while it exists with the source's columns, unless the request
     * asks for fresh sample data.
     */
    @Override
    protected boolean isGlobalSampleInSync(JobContext jobContext, String sourceSchema, String sourceTable,
                                           String globalSchema, String globalSampleTable) {
        // A refresh request returns false before any catalog lookup.
        BaseSchemaHandler schemaHandler = getSchemaHandler();
        // Only lowercased names are compared, in order, not types. Global (id, Name) matches
        // source (ID, name), but (name, id) does not. A missing global table is never in sync.
        return !jobContext.isRefreshSampleData()
                && schemaHandler.checkTable(jobContext, globalSchema, globalSampleTable)
                && getColumnNames(schemaHandler.getTableSchema(jobContext, globalSchema, globalSampleTable, true))
                .equals(getColumnNames(schemaHandler.getTableSchema(jobContext, sourceSchema, sourceTable, true)));
    }

    protected BaseSchemaHandler getSchemaHandler() {
        return new SparkSchemaHandler();
    }

    private static List<String> getColumnNames(List<TableColumn> columns) {
        // Spark catalog names are case-insensitive, so case alone must not count as a column
        // change.
        return columns.stream().map(column -> column.getName().toLowerCase()).collect(Collectors.toList());
    }

    @Override
    protected void executeQueries(List<String> stmts) {
        DFSparkSession.getInstance(jobContext).executeStatements(stmts);
    }

    @Override
    protected String getDropTableStmt() {
        return String.format("DROP TABLE IF EXISTS %s", pipelineTable);
    }

    /**
     * The copied files replace the table's; Spark lists them again.
     */
    @Override
    protected void postSamplingExecution() {
        // Spark caches a table's file listing, so without this it would go on reading the files it
        // listed before the copy.
        DFSparkSession.getInstance(jobContext).executeStatement(String.format("REFRESH TABLE %s", pipelineTable));
    }
}
