/*
 * Runs a custom target task on Spark. The task's select query becomes a Dataset through the shared
 * DFSparkSession. Outside validation, that Dataset goes to the SparkCustomTarget extension that
 * CustomNodeTranslator resolves for the task's node, its Spark session and the job context.
 */
package io.milerix.awb.exec.spark.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.task.CustomTargetTaskNode;
import io.milerix.awb.exec.spark.translator.CustomNodeTranslator;
import io.milerix.awb.extensions.api.spark.SparkCustomTarget;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.task.Task;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Hands the rows of a custom target's query to the node's SparkCustomTarget. While the job
 * validates, Spark only analyses the query.
 */
public class SparkCustomTargetExecutor implements TaskExecutor {

    @Override
    public void execute(Task task, TaskExecutorContext taskExecutorContext) {
        JobContext jobContext = (JobContext) taskExecutorContext.getContext();
        CustomTargetTaskNode targetTask = (CustomTargetTaskNode) task;
        DFSparkSession session = DFSparkSession.getInstance(jobContext);
        // The query runs before the validation check, so validation still has Spark analyse it: an
        // unknown table or column fails here in both modes.
        Dataset<Row> rows = session.query(targetTask.getSelectQuery(), targetTask.getParameters());
        if (jobContext.isValidationMode()) {
            return;
        }
        try {
            // The extension is looked up only after validation is ruled out, so validating a job
            // never loads or calls the custom target.
            CustomNodeTranslator.getExtension(targetTask.getNode(), jobContext, session.getSpark(), SparkCustomTarget.class).writeToTarget(rows);
        } catch (Exception e) {
            // A failure in either getting the extension or writing to it goes to
            // IWRunTimeException.propagate under EXTENSIONS_EXECUTION_ERROR.
            IWRunTimeException.propagate(e, "EXTENSIONS_EXECUTION_ERROR");
        }
    }
}
