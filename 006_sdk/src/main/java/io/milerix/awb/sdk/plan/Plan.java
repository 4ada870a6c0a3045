/*
 * Exposes a DAG of task nodes, typed by the node subtype D.
 */
package io.milerix.awb.sdk.plan;

import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.task.TaskNode;

public interface Plan<D extends TaskNode> {
    Dag<D> getTaskDag();
}
