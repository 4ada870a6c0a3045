/*
 * Accepts every delete job; validateJob performs no checks.
 */
package io.milerix.awb.job.validation;

import io.milerix.awb.context.JobContext;

public class DeleteJobValidator implements JobValidator {
    @Override
    public void validateJob(JobContext jobContext) {

    }
}
