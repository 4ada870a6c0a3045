/*
 * Runs a statement task through the session that ExecutionEngineSessionFactory returns for the job
 * context, so the statements go to whichever engine that session belongs to.
 */
package io.milerix.awb.exec.spark.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exec.spark.task.SqlStatementTaskNode;
import io.milerix.awb.sdk.exceptions.ExecutionSessionException;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.session.ExecutionEngineSessionFactory;

/**
 * Runs the statements of the task in the session of the job's engine.
 */
public class SqlStatementExecutor implements TaskExecutor {

    @Override
    public void execute(Task task, TaskExecutorContext taskExecutorContext) {
        try {
            ExecutionEngineSessionFactory.getExecutionSession((JobContext) taskExecutorContext.getContext())
                    .executeStatements(((SqlStatementTaskNode) task).getStatements());
        } catch (ExecutionSessionException e) {
            // Only ExecutionSessionException is wrapped, under TASK_EXECUTION_ERROR. A runtime
            // exception from the session or the casts passes through unchanged.
            throw new IWRunTimeException("{TASK_EXECUTION_ERROR}", e);
        }
    }
}
