/*
 * Combines Task and DagNode, adding an int priority for each node.
 */
package io.milerix.awb.sdk.task;

import io.milerix.awb.sdk.dag.api.DagNode;

public interface TaskNode extends Task, DagNode {

    @Override
    String getId();

    int getPriority();
}
