package io.milerix.awb.exec.spark.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.task.SqlSinkTaskNode;
import io.milerix.awb.exec.spark.translator.SqlTargetTranslator;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.pipeline.EndVertex;
import io.milerix.awb.sdk.task.Task;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.NullType;
import org.apache.spark.sql.types.StructField;

/**
 * Runs the query of a target task without writing it: in validation mode Spark only analyses it;
 * otherwise its first rows become the ExecutionResult put under the task's output key.
 */
public class SparkSelectExecutor implements TaskExecutor {

    @Override
    public void execute(Task task, TaskExecutorContext taskExecutorContext) {
        JobContext jobContext = (JobContext) taskExecutorContext.getContext();
        SqlSinkTaskNode sinkTask = (SqlSinkTaskNode) task;
        SqlTargetTranslator translator = sinkTask.getSinkTranslator();
        // Analysed even in validation mode, so a broken query fails the validation.
        Dataset<Row> rows = DFSparkSession.getInstance(jobContext).query(translator.getSelectQuery(), translator.getState().getParameters());
        if (jobContext.isValidationMode()) {
            return;
        }
        // Outside validation mode the store picks this executor only for a task with an output
        // key.
        taskExecutorContext.set(task.getOutputKey(), getResult(sinkTask.getSink(), translator.getTargetColumns(), rows, sinkTask.getRowLimit()));
    }

    /**
     * The first rows of a viewed end node, by its columns (those of the viewed node for an
     * injected one).
     */
    static ExecutionResult getResult(EndVertex sink, List<Entity> columns, Dataset<Row> rows, int rowLimit) {
        // columns must follow the Dataset's field order and hold at least as many entries as there
        // are fields; otherwise get(i) throws.
        ExecutionResult result = new ExecutionResult(sink);
        StructField[] fields = rows.schema().fields();
        ExecutionResult.EntityResponse[] responses = new ExecutionResult.EntityResponse[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Entity column = columns.get(i);
            responses[i] = new ExecutionResult.EntityResponse(column.getGivenName(), fields[i].dataType().simpleString());
            // An injected target's columns copy those of the viewed node, whose ids the result uses.
            result.getOutputEntities().put((sink.isInjected() ? column.getReferencedEntity() : column).getId(), responses[i]);
            // A NullType column, as from an uncast NULL literal, is flagged by its index.
            if (fields[i].dataType() instanceof NullType) {
                result.getViewingNode().setVoidEntityWarning(i);
                result.setHasVoidColumns(true);
            }
        }
        // limit before collect, so only rowLimit rows reach the driver. A limit of 0 gives count
        // 0.
        List<Row> data = rows.limit(rowLimit).collectAsList();
        for (Row row : data) {
            for (int i = 0; i < fields.length; i++) {
                Object value = row.get(i);
                // null stays null. A byte[] would print as its array identity, so it shows as
                // "<binary>".
                responses[i].addToData(value == null ? null : value instanceof byte[] ? "<binary>" : value.toString());
            }
        }
        // The count is the rows returned, not the query's total: a 5,000-row query with rowLimit
        // 100 gives 100.
        result.setCount(data.size());
        return result;
    }
}
