/*
 * Runs a single task against a TaskExecutorContext supplied by the caller.
 */
package io.milerix.awb.sdk.executor;

import io.milerix.awb.sdk.task.Task;

public interface TaskExecutor {
    void execute(Task task, TaskExecutorContext taskExecutorContext);
}
