/*
 * Runs a RunnableTaskNode by calling its run method directly, ignoring the context; any other task
 * type throws ClassCastException.
 */
package io.milerix.awb.executor.impl;

import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.task.impl.RunnableTaskNode;

public class RunnableTaskExecutor implements TaskExecutor {
    @Override
    public void execute(Task task, TaskExecutorContext ctx) {
        ((RunnableTaskNode)task).run();
    }
}
