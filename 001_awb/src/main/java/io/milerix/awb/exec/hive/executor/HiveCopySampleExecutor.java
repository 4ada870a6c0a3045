package io.milerix.awb.exec.hive.executor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.hive.schema.HiveSchemaHandler;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.exec.spark.executor.SparkCopySampleExecutor;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.schema.BaseSchemaHandler;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Copies the sample of a source table into the pipeline's table of the source node, on Hive: as
 * on Spark, with the table made and the statements run over the Hive session.
 */
public class HiveCopySampleExecutor extends SparkCopySampleExecutor {

    private HiveSession session;

    @Override
    protected void preExecute(Task node, JobContext jobContext) {
        // The parent's preparation runs first; the session is then opened on the same job context.
        super.preExecute(node, jobContext);
        session = new HiveSession(jobContext);
    }

    /**
     * An empty table with the source's columns over the pipeline's sample folder, in the storage
     * format the samples are written in.
     */
    @Override
    protected void createSampleTable() {
        // The workspace schema is made before the drop and create that follow.
        executeQueries(TranslatorUtils.getCreateDatabaseStatement(jobContext, JobConf.getInstance().getAWBWorkspaceSchema()));
        // CREATE EXTERNAL TABLE below has no IF NOT EXISTS, so an old table is dropped first.
        executeQueries(Lists.newArrayList(getDropTableStmt()));
        // Columns and types are the source table's, with names escaped.
        String columns = getSchemaHandler().getTableSchema(jobContext, sourceNode.getSchemaName(), sourceNode.getTableName(), true).stream()
                .map(column -> String.format("%s %s", AwbUtil.escapeSqlIdentifier(column.getName()), column.getType()))
                .collect(Collectors.joining(", "));
        // The location is bound as a named parameter rather than formatted into the statement.
        session.executeStatement(String.format("CREATE EXTERNAL TABLE %s (%s) STORED AS %s LOCATION :location", pipelineTable, columns,
                PipelineUtil.getDefaultStorageFormat()), ImmutableMap.of("location", pipelineSampleLocation));
    }

    @Override
    protected BaseSchemaHandler getSchemaHandler() {
        return new HiveSchemaHandler();
    }

    @Override
    protected void executeQueries(List<String> stmts) {
        // The parent's statements run over the Hive session.
        session.executeStatements(stmts);
    }

    /**
     * Hive reads the copied files when the table is queried.
     */
    @Override
    protected void postSamplingExecution() {
    }
}
