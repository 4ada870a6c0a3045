/*
 * Overrides the inherited checks with an empty body, so interactive pipeline jobs pass unchecked.
 */
package io.milerix.awb.job.validation;

import io.milerix.awb.context.JobContext;

public class InteractivePipelineJobValidator extends PipelineJobValidator {

    @Override
    public void validateJob(JobContext jobContext){

    }
}
