/*
 * Single-method contract; implementations signal an invalid job by throwing.
 */
package io.milerix.awb.job.validation;

import io.milerix.awb.context.JobContext;

public interface JobValidator {

    void validateJob(JobContext jobContext);

}
