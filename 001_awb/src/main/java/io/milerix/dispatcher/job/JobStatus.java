package io.milerix.dispatcher.job;

/**
 * Final status of a dispatched job.
 */
public class JobStatus {

    public enum JobState {
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    /**
     * Public and unset by default, so a new JobStatus has a null state.
     */
    public JobState state;
}
