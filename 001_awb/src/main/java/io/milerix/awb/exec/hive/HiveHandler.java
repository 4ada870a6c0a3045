package io.milerix.awb.exec.hive;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.hive.executor.HiveTaskExecutorStore;
import io.milerix.awb.exec.hive.schema.HiveSchemaHandler;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.exec.hive.translator.HiveTranslatorStore;
import io.milerix.awb.exec.spark.task.SchemaSyncTaskNode;
import io.milerix.awb.exec.spark.task.SqlSinkTaskNode;
import io.milerix.awb.exec.spark.translator.SqlTranslatorState;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.execution.api.ExecutionAPI;
import io.milerix.awb.sdk.execution.impl.AbstractHandler;
import io.milerix.awb.sdk.executor.TaskExecutorStore;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.pipeline.SourceVertex;
import io.milerix.awb.sdk.schema.SchemaHandler;
import io.milerix.awb.sdk.session.ExecutionEngineSession;
import io.milerix.awb.sdk.task.SinkTaskNode;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.sdk.translator.TranslatorState;
import io.milerix.awb.sdk.translator.TranslatorStore;
import io.milerix.awb.task.impl.CopySampleTaskNode;
import io.milerix.awb.translator.TaskNodeGenerator;

/**
 * The Hive engine (execution.engine.hive): nodes become Hive SQL over their parents' queries, run
 * on HiveServer2 over JDBC.
 */
@ExecutionAPI(engine = BatchEngine.HIVE)
public class HiveHandler extends AbstractHandler {

    @Override
    public TaskNode getSampleTask(String pipelineId, SourceVertex source) {
        return new CopySampleTaskNode(pipelineId, (SourceNode) source);
    }

    @Override
    public TaskNode getSchemaSyncTask(SinkVertex targetNode, TaskNode targetTaskNode) {
        return new SchemaSyncTaskNode((SinkTaskNode) targetTaskNode);
    }

    @Override
    public TranslatorState getTranslatorState(Context context) {
        return new SqlTranslatorState();
    }

    @Override
    public TranslatorStore getTranslatorStore() {
        return new HiveTranslatorStore();
    }

    @Override
    public ExecutionEngineSession getSession(Context context) {
        return new HiveSession((JobContext) context);
    }

    @Override
    public SchemaHandler getSchemaHandler() {
        return new HiveSchemaHandler();
    }

    @Override
    public TaskExecutorStore getExecutorStore(Context context) {
        return new HiveTaskExecutorStore((JobContext) context);
    }

    /**
     * The query of the viewed node, as the job's engine translates it: the DAG of the job context
     * ends in the node, or in the target injected after it. Its values are named parameters.
     */
    @Override
    public String getPreviewQuery(Context context) {
        JobContext jobContext = (JobContext) context;
        SqlSinkTaskNode task = (SqlSinkTaskNode) new TaskNodeGenerator(jobContext.getPipelineNodeDag(), jobContext).generate();
        return task.getSinkTranslator().getSelectQuery();
    }
}
