/*
 * Declares the single step that turns a job context and a pipeline into a plan of task nodes.
 */
package io.milerix.awb.planner.api;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;

public interface Planner<D extends TaskNode> {

    Plan<D> createPlan(JobContext jobContext, Pipeline pipeline);
}
