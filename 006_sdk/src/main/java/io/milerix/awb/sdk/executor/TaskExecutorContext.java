/*
 * Holds task outputs keyed by task id, together with a job id and a Context.
 */
package io.milerix.awb.sdk.executor;

import io.milerix.awb.sdk.context.Context;

public interface TaskExecutorContext {
    TaskOutput get(String taskId);
    TaskOutput set(String taskId, TaskOutput taskOutput);
    String getJobId();
    Context getContext();
}
