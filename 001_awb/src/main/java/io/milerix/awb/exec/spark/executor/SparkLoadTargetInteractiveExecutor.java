/*
 * Builds a load target's select query through its SqlLoadTargetTranslator and runs it in the
 * shared DFSparkSession. It then reuses SparkSelectExecutor.getResult to turn the rows, with the
 * translator's target columns and the task's row limit, into the viewed node's result. Nothing is
 * written to the target's store.
 */
package io.milerix.awb.exec.spark.executor;

import io.milerix.awb.audit.columns.AuditColumnFactory;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.task.LoadTargetSqlTaskNode;
import io.milerix.awb.exec.spark.translator.SqlLoadTargetTranslator;
import io.milerix.awb.executor.impl.LoadTargetInteractiveExecutor;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.task.Task;
import java.util.Map;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Runs the query of a load target task without writing its store: in validation mode Spark only
 * analyses it; for a viewed load target its first rows become the ExecutionResult put under the
 * task's output key.
 */
public class SparkLoadTargetInteractiveExecutor extends LoadTargetInteractiveExecutor {

    @Override
    public void execute(Task task, TaskExecutorContext taskExecutorContext) {
        JobContext jobContext = (JobContext) taskExecutorContext.getContext();
        LoadTargetSqlTaskNode loadTask = (LoadTargetSqlTaskNode) task;
        SqlLoadTargetTranslator<?> translator = loadTask.getSinkTranslator();
        LoadTarget target = loadTask.getSink();
        // The audit helper gets the batch engine and null, 0 or false for every other argument. It
        // is used only for its column values, so the previewed rows include the audit columns the
        // real write would add.
        Map<String, String> auditColumnValues = target.addAuditColumns() ? AuditColumnFactory.getAuditColumnHelper(
                jobContext.getBatchEngine(), null, null, 0, null, null, null, false).getAuditColumnsValues() : null;
        Dataset<Row> rows = DFSparkSession.getInstance(jobContext).query(translator.getSelectQuery(auditColumnValues),
                translator.getState().getParameters());
        // Spark has analysed the query by now in every case. With no output key, no node views
        // these rows, so nothing is collected.
        if (jobContext.isValidationMode() || task.getOutputKey() == null) {
            return;
        }
        taskExecutorContext.set(task.getOutputKey(),
                SparkSelectExecutor.getResult(target, translator.getTargetColumns(), rows, loadTask.getRowLimit()));
    }
}
