/*
 * Chooses a task's executor by the job's batch engine. It looks up that engine's handler from the
 * ExecutionHandler singleton, then asks the handler's executor store, obtained with this job
 * context, for the task's executor.
 */
package io.milerix.awb.executor.impl;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.task.Task;

public class TaskExecutorFactory {

    public static TaskExecutor getExecutor(Task task, JobContext jobContext){
        BaseHandler handler = ExecutionHandler.getInstance().getHandler(jobContext.getBatchEngine());
        return handler.getExecutorStore(jobContext).getTaskExecutor(task);
    }
}
