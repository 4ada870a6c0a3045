/*
 * Picks a TaskExecutor by testing the task's class against the listed types in a fixed order, and
 * builds a new executor on each call. The job context given at construction decides, together with
 * the task's output key, whether sink and load target tasks preview or write. A task of none of
 * the listed types gets an IllegalArgumentException.
 */
package io.milerix.awb.exec.spark.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.task.AnalyticsModelExportTaskNode;
import io.milerix.awb.exec.spark.task.AnalyticsTaskNode;
import io.milerix.awb.exec.spark.task.CustomTargetTaskNode;
import io.milerix.awb.exec.spark.task.SchemaSyncTaskNode;
import io.milerix.awb.exec.spark.task.SqlSinkTaskNode;
import io.milerix.awb.exec.spark.task.SqlStatementTaskNode;
import io.milerix.awb.executor.impl.RunnableTaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorStore;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.task.impl.CopySampleTaskNode;
import io.milerix.awb.task.impl.LoadTargetTaskNode;
import io.milerix.awb.task.impl.RunnableTaskNode;

/**
 * The executor of each task type on Spark. A target or load target task only runs its query while
 * the job validates, and returns its rows when it has an output key (a viewed node); otherwise it
 * writes the target.
 */
public class SparkTaskExecutorStore implements TaskExecutorStore {

    private final JobContext jobContext;

    public SparkTaskExecutorStore(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    @Override
    public TaskExecutor getTaskExecutor(Task task) {
        // The first matching type wins, so a task class that extends more than one listed type
        // gets the executor of the earliest test.
        if (task instanceof SqlSinkTaskNode) {
            // Validation, or an output key for a viewed node, gives SparkSelectExecutor, which
            // stops after analysis or collects the first rows. Only a plain run without an output
            // key gets SparkBatchExecutor, which writes.
            return jobContext.isValidationMode() || task.getOutputKey() != null ? new SparkSelectExecutor() : new SparkBatchExecutor();
        } else if (task instanceof SqlStatementTaskNode) {
            return new SqlStatementExecutor();
        } else if (task instanceof CopySampleTaskNode) {
            return new SparkCopySampleExecutor();
        } else if (task instanceof LoadTargetTaskNode) {
            // This follows the same rule as the sink case: the interactive executor never writes
            // the store, and only a plain run reaches SparkLoadTargetExecutor.
            return jobContext.isValidationMode() || task.getOutputKey() != null ? new SparkLoadTargetInteractiveExecutor() : new SparkLoadTargetExecutor();
        } else if (task instanceof SchemaSyncTaskNode) {
            // A schema sync has no executor class of its own. This lambda passes the sync task's
            // target task and the executor context to a new SparkBatchExecutor's syncSchema.
            return (schemaSyncTask, context) -> new SparkBatchExecutor().syncSchema(((SchemaSyncTaskNode) schemaSyncTask).getTargetTask(), context);
        } else if (task instanceof AnalyticsTaskNode) {
            return new SparkAnalyticsExecutor();
        } else if (task instanceof AnalyticsModelExportTaskNode) {
            return new SparkAnalyticsModelExportExecutor();
        } else if (task instanceof CustomTargetTaskNode) {
            return new SparkCustomTargetExecutor();
        } else if (task instanceof RunnableTaskNode) {
            return new RunnableTaskExecutor();
        }
        throw new IllegalArgumentException("No Spark executor for task " + task);
    }
}
