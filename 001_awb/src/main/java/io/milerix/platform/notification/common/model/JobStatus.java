package io.milerix.platform.notification.common.model;

/**
 * Outcome of a job as reported in a notification.
 */
public enum JobStatus {
    /**
     * Only finished outcomes exist; there is no value for a running or pending job.
     */
    SUCCESS,
    FAILED
}
