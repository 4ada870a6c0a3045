package io.milerix.awb.exec.hive;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.hive.executor.HiveTaskExecutorStore;
import io.milerix.awb.exec.hive.schema.HiveSchemaHandler;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.exec.hive.translator.HiveTranslatorStore;
import io.milerix.awb.exec.spark.SparkHandler;
import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.execution.api.ExecutionAPI;
import io.milerix.awb.sdk.executor.TaskExecutorStore;
import io.milerix.awb.sdk.schema.SchemaHandler;
import io.milerix.awb.sdk.session.ExecutionEngineSession;
import io.milerix.awb.sdk.translator.TranslatorStore;

/**
 * The Hive engine (execution.engine.hive): nodes become Hive SQL over their parents' queries, run
 * on HiveServer2 over JDBC. Its sample and schema-sync tasks, translator state and preview query
 * (the node's SQL as the job's engine translates it, values as named parameters) are the Spark
 * engine's.
 */
@ExecutionAPI(engine = BatchEngine.HIVE)
public class HiveHandler extends SparkHandler {

    @Override
    public TranslatorStore getTranslatorStore() {
        // A new store on each call.
        return new HiveTranslatorStore();
    }

    @Override
    public ExecutionEngineSession getSession(Context context) {
        // The context must be a JobContext; any other Context fails the cast.
        return new HiveSession((JobContext) context);
    }

    @Override
    public SchemaHandler getSchemaHandler() {
        return new HiveSchemaHandler();
    }

    @Override
    public TaskExecutorStore getExecutorStore(Context context) {
        // The same JobContext cast as getSession.
        return new HiveTaskExecutorStore((JobContext) context);
    }
}
