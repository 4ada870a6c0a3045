package io.milerix.awb.exec.hive.executor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.hive.schema.HiveSchemaHandler;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.executor.impl.CopySampleExecutor;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.task.impl.CopySampleTaskNode;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Copies the sample of a source table into the pipeline's table of the source node, on Hive.
 */
public class HiveCopySampleExecutor extends CopySampleExecutor {

    private HiveSession session;
    private String pipelineTable;

    @Override
    protected void preExecute(Task node, JobContext jobContext) {
        sourceNode = ((CopySampleTaskNode) node).getSourceNode();
        setup(jobContext);
        session = new HiveSession(jobContext);
        pipelineTable = String.format("`%s`.`%s`", JobConf.getInstance().getAWBWorkspaceSchema(),
                PipelineUtil.getInteractiveModeIntermediateTableName(jobContext.getPipelineId(), sourceNode.getId()));
    }

    /**
     * An empty table with the source's columns over the pipeline's sample folder, in the storage
     * format the samples are written in.
     */
    @Override
    protected void createSampleTable() {
        executeQueries(TranslatorUtils.getCreateDatabaseStatement(jobContext, JobConf.getInstance().getAWBWorkspaceSchema()));
        executeQueries(Lists.newArrayList(getDropTableStmt()));
        String columns = new HiveSchemaHandler().getTableSchema(jobContext, sourceNode.getSchemaName(), sourceNode.getTableName(), true).stream()
                .map(column -> String.format("%s %s", AwbUtil.escapeSqlIdentifier(column.getName()), column.getType()))
                .collect(Collectors.joining(", "));
        session.executeStatement(String.format("CREATE EXTERNAL TABLE %s (%s) STORED AS %s LOCATION :location", pipelineTable, columns,
                PipelineUtil.getDefaultStorageFormat()), ImmutableMap.of("location", pipelineSampleLocation));
    }

    /**
     * The global sample is kept while it exists with the source's columns, unless the request
     * asks for fresh sample data.
     */
    @Override
    protected boolean isGlobalSampleInSync(JobContext jobContext, String sourceSchema, String sourceTable,
                                           String globalSchema, String globalSampleTable) {
        HiveSchemaHandler schemaHandler = new HiveSchemaHandler();
        return !jobContext.isRefreshSampleData()
                && schemaHandler.checkTable(jobContext, globalSchema, globalSampleTable)
                && getColumnNames(schemaHandler.getTableSchema(jobContext, globalSchema, globalSampleTable, true))
                .equals(getColumnNames(schemaHandler.getTableSchema(jobContext, sourceSchema, sourceTable, true)));
    }

    private static List<String> getColumnNames(List<TableColumn> columns) {
        return columns.stream().map(column -> column.getName().toLowerCase()).collect(Collectors.toList());
    }

    @Override
    protected void executeQueries(List<String> stmts) {
        session.executeStatements(stmts);
    }

    @Override
    protected String getDropTableStmt() {
        return String.format("DROP TABLE IF EXISTS %s", pipelineTable);
    }

    /**
     * Hive reads the copied files when the table is queried.
     */
    @Override
    protected void postSamplingExecution() {
    }
}
