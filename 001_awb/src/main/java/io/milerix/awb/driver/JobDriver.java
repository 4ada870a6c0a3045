package io.milerix.awb.driver;

import io.milerix.awb.context.JobContext;

/**
 * Driver for a job.
 * Contains prepare/validate/execute stages for a job.
 */
public interface JobDriver {
    /**
     * Stages are called in this order: prepare, validate, execute, then getExecutionResult.
     */
    void prepare(JobContext jobContext);
    void validate(JobContext jobContext);
    void execute(JobContext jobContext);
    void cleanup(JobContext jobContext);
    String getExecutionResult();
}
