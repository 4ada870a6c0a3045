/*
 * Pairs a task dag with an exception that carries validation errors and exposes both through
 * getters, without checking or changing either.
 */
package io.milerix.awb.plan.impl;

import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;

public class InteractivePlan<I extends TaskNode> implements Plan<I> {

    private final Dag<I> tasks;
    /**
     * Stored as given by the constructor, which does not check it, so it may be null.
     */
    private final PipelineExecutionException validationErrors;

    public InteractivePlan(Dag<I> tasks, PipelineExecutionException validationErrors) {
        this.tasks = tasks;
        this.validationErrors = validationErrors;
    }

    @Override
    public Dag<I> getTaskDag() {
        return tasks;
    }

    public PipelineExecutionException getValidationErrors() {
        return validationErrors;
    }
}
