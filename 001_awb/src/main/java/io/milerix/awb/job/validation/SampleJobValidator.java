/*
 * Accepts every sample job; validateJob performs no checks.
 */
package io.milerix.awb.job.validation;

import io.milerix.awb.context.JobContext;

public class SampleJobValidator implements JobValidator {
    @Override
    public void validateJob(JobContext jobContext) {

    }
}
