/*
 * Takes the target's select query from the sink translator, caps it with a named row_limit
 * parameter and runs it once over a new HiveSession. The result set's metadata is paired by
 * position with the translator's target columns to make one response per column, and each row adds
 * a value to every response.
 */
package io.milerix.awb.exec.hive.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.hive.schema.HiveSchemaHandler;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.exec.spark.task.SqlSinkTaskNode;
import io.milerix.awb.exec.spark.translator.SqlTargetTranslator;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.task.Task;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the query of a target task on Hive without writing it: in validation mode HiveServer2
 * compiles it and returns no row; otherwise its first rows become the ExecutionResult put under the
 * task's output key.
 */
public class HiveSelectExecutor implements TaskExecutor {

    @Override
    public void execute(Task task, TaskExecutorContext taskExecutorContext) {
        JobContext jobContext = (JobContext) taskExecutorContext.getContext();
        SqlSinkTaskNode sinkTask = (SqlSinkTaskNode) task;
        SqlTargetTranslator translator = sinkTask.getSinkTranslator();
        // A copy, so adding row_limit leaves the translator's own parameter map unchanged.
        Map<String, Object> parameters = new HashMap<>(translator.getState().getParameters());
        // A row limit of 100 binds as LIMIT 100; validation binds 0.
        parameters.put("row_limit", jobContext.isValidationMode() ? 0 : sinkTask.getRowLimit());
        String query = translator.getSelectQuery() + "\nLIMIT :row_limit";
        HiveSession session = new HiveSession(jobContext);
        if (jobContext.isValidationMode()) {
            session.executeQuery(query, parameters, rows -> { });
            return;
        }
        TargetNode sink = sinkTask.getSink();
        ExecutionResult result = new ExecutionResult(sink);
        List<Entity> columns = translator.getTargetColumns();
        session.executeQuery(query, parameters, rows -> {
            ResultSetMetaData metaData = rows.getMetaData();
            ExecutionResult.EntityResponse[] responses = new ExecutionResult.EntityResponse[metaData.getColumnCount()];
            for (int i = 0; i < responses.length; i++) {
                // The i-th result column is described by the i-th target entity, so the query must
                // give the target columns in the translator's order.
                Entity column = columns.get(i);
                // JDBC columns are numbered from 1, hence i + 1.
                responses[i] = new ExecutionResult.EntityResponse(column.getGivenName(), HiveSchemaHandler.getTypeName(metaData, i + 1));
                // An injected target's columns copy those of the viewed node, whose ids the result uses.
                result.getOutputEntities().put((sink.isInjected() ? column.getReferencedEntity() : column).getId(), responses[i]);
                // A column of void type, such as a bare NULL literal, marks a warning at index i
                // on the viewing node.
                if (metaData.getColumnType(i + 1) == Types.NULL) {
                    result.getViewingNode().setVoidEntityWarning(i);
                    result.setHasVoidColumns(true);
                }
            }
            int count = 0;
            // Counts the rows read, which the limit bounds.
            for (; rows.next(); count++) {
                for (int i = 0; i < responses.length; i++) {
                    Object value = rows.getObject(i + 1);
                    // Nulls stay null and byte arrays become a placeholder; other values use
                    // toString.
                    responses[i].addToData(value == null ? null : value instanceof byte[] ? "<binary>" : value.toString());
                }
            }
            result.setCount(count);
        });
        // Only reached outside validation, once the callback has filled the result.
        taskExecutorContext.set(task.getOutputKey(), result);
    }
}
