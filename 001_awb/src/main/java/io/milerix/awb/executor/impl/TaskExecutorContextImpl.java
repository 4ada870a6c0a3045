/*
 * Holds the context passed to task executors for one job. It wraps the JobContext and keeps task
 * outputs in a HashMap keyed by string. get returns null for an unknown key, and set replaces any
 * output under the same key and returns the previous one.
 */
package io.milerix.awb.executor.impl;

import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.executor.TaskOutput;

import java.util.Map;

public class TaskExecutorContextImpl implements TaskExecutorContext{

    private JobContext jobContext;

    private Map<String, TaskOutput> map = Maps.newHashMap();

    public TaskExecutorContextImpl(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    @Override
    public TaskOutput get(String key) {
        return map.get(key);
    }

    public TaskOutput set(String key, TaskOutput value) {
        return map.put(key, value);
    }

    public String getJobId(){
        return jobContext.getJobId();
    }

    /**
     * LoadTargetExecutor.execute casts this result back to JobContext.
     */
    @Override
    public Context getContext() {
        return jobContext;
    }
}
