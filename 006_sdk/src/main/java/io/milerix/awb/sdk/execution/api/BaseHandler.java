package io.milerix.awb.sdk.execution.api;

import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.executor.TaskExecutorStore;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.pipeline.SourceVertex;
import io.milerix.awb.sdk.schema.SchemaHandler;
import io.milerix.awb.sdk.session.ExecutionEngineSession;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.sdk.translator.TranslatorState;
import io.milerix.awb.sdk.translator.TranslatorStore;

/**
 * Per-engine entry point that supplies tasks, translation, sessions, schema handling and
 * executors.
 */
public interface BaseHandler {

    /**
     * Builds a task that samples the given source vertex of a pipeline.
     */
    TaskNode getSampleTask(String pipelineId, SourceVertex source);

    /**
     * Builds a task that syncs schema for a sink vertex, tied to that sink's own task.
     */
    TaskNode getSchemaSyncTask(SinkVertex targetNode, TaskNode targetTaskNode);

    /**
     * To hold translation related objects
     * Potential Keys
     *  - ExecutionEngine
     * @param context
     */
    TranslatorState getTranslatorState(Context context);

    /**
     * To Provide implementation of translator for a specific representation
     */
    TranslatorStore getTranslatorStore();

    /**
     * @param context <p>Context may be null</p>
     */
    ExecutionEngineSession getSession(Context context);

    SchemaHandler getSchemaHandler();

    /**
     * Executors are picked per task by the returned store.
     */
    TaskExecutorStore getExecutorStore(Context context);

    String getPreviewQuery(Context context);
}
