/*
 * Executes a DAG of task nodes and returns a TaskExecutorContext.
 */
package io.milerix.awb.sdk.executor;

import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.task.TaskNode;

public interface TaskDagExecutor {
 TaskExecutorContext execute(Dag<TaskNode> taskDag);
}
