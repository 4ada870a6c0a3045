package io.milerix.awb.exec.spark.task;

import io.milerix.awb.sdk.task.SinkTaskNode;
import io.milerix.awb.task.impl.AbstractTaskNode;

/**
 * Adds to a target's table the new columns of the target's task.
 */
public class SchemaSyncTaskNode extends AbstractTaskNode {

    private final SinkTaskNode targetTask;

    /**
     * The sink task whose target table gains the new columns of that task.
     */
    public SchemaSyncTaskNode(SinkTaskNode targetTask) {
        this.targetTask = targetTask;
    }

    public SinkTaskNode getTargetTask() {
        return targetTask;
    }
}
