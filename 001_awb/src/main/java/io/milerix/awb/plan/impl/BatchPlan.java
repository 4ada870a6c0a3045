/*
 * Holds a task dag prepared for batch execution and returns it unchanged from getTaskDag.
 */
package io.milerix.awb.plan.impl;

import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;

public class BatchPlan<I extends TaskNode> implements Plan<I> {

    private final Dag<I> tasks;

    public BatchPlan(Dag<I> tasks) {
        this.tasks = tasks;
    }

    @Override
    public Dag<I> getTaskDag() {
        return tasks;
    }
}
