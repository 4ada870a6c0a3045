package io.milerix.awb.task.impl;

import io.milerix.awb.sdk.task.TaskNode;

import java.util.UUID;

/**
 * Base of the task nodes built here: each instance gets a random id, priority 1 and no output key.
 */
public abstract class AbstractTaskNode implements TaskNode {

    /**
     * Protected and not final, so a subclass may replace the random id with its own.
     */
    protected String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String getOutputKey() {
        return null;
    }
}
