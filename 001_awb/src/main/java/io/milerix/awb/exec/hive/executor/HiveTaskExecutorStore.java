package io.milerix.awb.exec.hive.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.executor.SparkAnalyticsExecutor;
import io.milerix.awb.exec.spark.executor.SparkAnalyticsModelExportExecutor;
import io.milerix.awb.exec.spark.executor.SqlStatementExecutor;
import io.milerix.awb.exec.spark.task.AnalyticsModelExportTaskNode;
import io.milerix.awb.exec.spark.task.AnalyticsTaskNode;
import io.milerix.awb.exec.spark.task.SchemaSyncTaskNode;
import io.milerix.awb.exec.spark.task.SqlSinkTaskNode;
import io.milerix.awb.exec.spark.task.SqlStatementTaskNode;
import io.milerix.awb.executor.impl.RunnableTaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorStore;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.task.impl.CopySampleTaskNode;
import io.milerix.awb.task.impl.RunnableTaskNode;

/**
 * The executor of each task type on Hive. A target task only runs its query while the job
 * validates, and returns its rows when it has an output key (a viewed node); otherwise it writes
 * the target. The model of an analytics node is trained by its ML engine's predictor, which writes
 * the predictions to the node's table, the table that Hive reads after the node (HiveBoundaryNode).
 */
public class HiveTaskExecutorStore implements TaskExecutorStore {

    private final JobContext jobContext;

    public HiveTaskExecutorStore(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    @Override
    public TaskExecutor getTaskExecutor(Task task) {
        if (task instanceof SqlSinkTaskNode) {
            // A viewed target (one with an output key) only has its rows selected even outside
            // validation, so viewing a node never writes its table.
            return jobContext.isValidationMode() || task.getOutputKey() != null ? new HiveSelectExecutor() : new HiveBatchExecutor();
        } else if (task instanceof SqlStatementTaskNode) {
            return new SqlStatementExecutor();
        } else if (task instanceof CopySampleTaskNode) {
            return new HiveCopySampleExecutor();
        } else if (task instanceof SchemaSyncTaskNode) {
            // The sync runs a fresh HiveBatchExecutor on the target task that the sync node wraps,
            // not on the sync task itself.
            return (schemaSyncTask, context) -> new HiveBatchExecutor().syncSchema(((SchemaSyncTaskNode) schemaSyncTask).getTargetTask(), context);
        } else if (task instanceof AnalyticsTaskNode) {
            return new SparkAnalyticsExecutor();
        } else if (task instanceof AnalyticsModelExportTaskNode) {
            return new SparkAnalyticsModelExportExecutor();
        } else if (task instanceof RunnableTaskNode) {
            return new RunnableTaskExecutor();
        }
        // Any task type not listed above fails here when its executor is asked for, before
        // anything runs.
        throw new IllegalArgumentException("No Hive executor for task " + task);
    }
}
