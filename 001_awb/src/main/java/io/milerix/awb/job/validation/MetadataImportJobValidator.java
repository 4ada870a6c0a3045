/*
 * Accepts every metadata import job; validateJob performs no checks.
 */
package io.milerix.awb.job.validation;

import io.milerix.awb.context.JobContext;

public class MetadataImportJobValidator implements JobValidator {

    @Override
    public void validateJob(JobContext jobContext) {

    }

}
