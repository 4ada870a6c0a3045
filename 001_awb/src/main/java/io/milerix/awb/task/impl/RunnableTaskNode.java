package io.milerix.awb.task.impl;

/**
 * A task node that runs the given code; RunnableTaskExecutor executes it.
 */
public class RunnableTaskNode extends AbstractTaskNode implements Runnable {

    private final Runnable runnable;

    public RunnableTaskNode(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // Runs on the caller's thread, and anything the wrapped code throws passes through
        // unchanged.
        runnable.run();
    }

    @Override
    public String toString() {
        return "RunnableTaskNode{id='" + id + "'}";
    }
}
