/*
 * No-op implementation of BaseHandler that ExecutionHandler.getHandler returns for a batch engine
 * with no configured class. Every method builds a new anonymous object on each call, so results
 * are never shared or cached. The arguments are never read, so null is accepted everywhere, and
 * the returned objects give fixed placeholders: task nodes with id "Dummy", priority 0 and a null
 * output key, null translator values, sessions that ignore statements, and an executor that only
 * prints to standard output.
 */
package io.milerix.awb.sdk.execution.impl;

import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.exceptions.ExecutionSessionException;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.executor.TaskExecutorStore;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.pipeline.SourceVertex;
import io.milerix.awb.sdk.schema.SchemaHandler;
import io.milerix.awb.sdk.session.ExecutionEngineSession;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.sdk.translator.TranslatorState;
import io.milerix.awb.sdk.translator.TranslatorStore;

import java.util.List;
import java.util.Map;

public class AbstractHandler implements BaseHandler {

    @Override
    public TaskNode getSampleTask(String pipelineId, SourceVertex source) {
        return new TaskNode() {
            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public String getId() {
                return "Dummy";
            }

            @Override
            public String getOutputKey() {
                return null;
            }
        };
    }

    @Override
    public TaskNode getSchemaSyncTask(SinkVertex targetNode, TaskNode targetTaskNode) {

        return new TaskNode() {
            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public String getId() {
                return "Dummy";
            }

            @Override
            public String getOutputKey() {
                return null;
            }
        };
    }

    @Override
    public TranslatorState getTranslatorState(Context context) {
        return new TranslatorState() {
            @Override
            public Object get() {
                return null;
            }
        };
    }

    @Override
    public TranslatorStore getTranslatorStore() {
        return new TranslatorStore() {
            @Override
            public void populate(Map<Class, Class> translatorMap) {

            }

            @Override
            public BatchEngine getExecutionEngine() {
                return null;
            }
        };
    }

    @Override
    public ExecutionEngineSession getSession(Context context) {
        return new ExecutionEngineSession() {
            @Override
            public void executeStatements(List<String> stmts) throws ExecutionSessionException {

            }

            @Override
            public void executeStatement(String stmt) throws ExecutionSessionException {

            }

            @Override
            public void shutdownSession() {

            }
        };
    }

    @Override
    public SchemaHandler getSchemaHandler() {
        return new SchemaHandler() {
            @Override
            public int hashCode() {
                return super.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }

            @Override
            protected Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            @Override
            public String toString() {
                return super.toString();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        };
    }

    @Override
    public TaskExecutorStore getExecutorStore(Context context) {
        return new TaskExecutorStore() {
            @Override
            public TaskExecutor getTaskExecutor(Task task) {
                return new TaskExecutor() {
                    @Override
                    public void execute(Task task, TaskExecutorContext ctx) {
                        System.out.println("Dummy TaskExecutor");
                    }
                };
            }
        };
    }

    @Override
    public String getPreviewQuery(Context context) {
        return "Dummy Preview Query";
    }

}
