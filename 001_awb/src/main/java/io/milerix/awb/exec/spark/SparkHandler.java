/*
 * Supplies the Spark engine's parts to the execution framework: the sample and schema-sync tasks
 * it builds, a new SqlTranslatorState per call, the Spark translator store, the DFSparkSession,
 * the schema handler and the task executor store. Several methods cast the generic Context, vertex
 * or task to concrete types, so they work only when given a JobContext, a SourceNode or a
 * SinkTaskNode.
 */
package io.milerix.awb.exec.spark;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.executor.SparkTaskExecutorStore;
import io.milerix.awb.exec.spark.schema.SparkSchemaHandler;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.task.SchemaSyncTaskNode;
import io.milerix.awb.exec.spark.task.SqlSinkTaskNode;
import io.milerix.awb.exec.spark.translator.SparkTranslatorStore;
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
 * The Spark engine (execution.engine.spark): nodes become Spark SQL over their parents' queries,
 * run in the process's Spark session with Hive support.
 */
@ExecutionAPI(engine = BatchEngine.SPARK)
public class SparkHandler extends AbstractHandler {

    @Override
    public TaskNode getSampleTask(String pipelineId, SourceVertex source) {
        return new CopySampleTaskNode(pipelineId, (SourceNode) source);
    }

    @Override
    public TaskNode getSchemaSyncTask(SinkVertex targetNode, TaskNode targetTaskNode) {
        // The target vertex is not used; the schema-sync task is built from the target's task node
        // alone, which must be a SinkTaskNode.
        return new SchemaSyncTaskNode((SinkTaskNode) targetTaskNode);
    }

    @Override
    public TranslatorState getTranslatorState(Context context) {
        // Each call returns a new state object, so separate translations do not share one.
        return new SqlTranslatorState();
    }

    @Override
    public TranslatorStore getTranslatorStore() {
        return new SparkTranslatorStore();
    }

    @Override
    public ExecutionEngineSession getSession(Context context) {
        return DFSparkSession.getInstance((JobContext) context);
    }

    @Override
    public SchemaHandler getSchemaHandler() {
        return new SparkSchemaHandler();
    }

    @Override
    public TaskExecutorStore getExecutorStore(Context context) {
        return new SparkTaskExecutorStore((JobContext) context);
    }

    /**
     * The query of the viewed node: the DAG of the job context ends in the node, or in the target
     * injected after it.
     */
    @Override
    public String getPreviewQuery(Context context) {
        JobContext jobContext = (JobContext) context;
        // The generated task must be an SqlSinkTaskNode; any other task type fails this cast with
        // a ClassCastException.
        SqlSinkTaskNode task = (SqlSinkTaskNode) new TaskNodeGenerator(jobContext.getPipelineNodeDag(), jobContext).generate();
        // Only the text of the sink translator's SELECT is returned; the translator's parameters
        // are not part of the result.
        return task.getSinkTranslator().getSelectQuery();
    }
}
