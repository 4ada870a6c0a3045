/*
 * Looks up the TaskExecutor that should run a given task.
 */
package io.milerix.awb.sdk.executor;

import io.milerix.awb.sdk.task.Task;

public interface TaskExecutorStore {
    TaskExecutor getTaskExecutor(Task task);
}
