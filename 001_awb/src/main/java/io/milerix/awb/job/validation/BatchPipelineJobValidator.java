/*
 * Batch pipeline jobs run the inherited configuration and DAG checks unchanged.
 */
package io.milerix.awb.job.validation;

import io.milerix.awb.context.JobContext;

public class BatchPipelineJobValidator extends PipelineJobValidator {

    @Override
    public void validateJob(JobContext jobContext){
        super.validateJob(jobContext);
    }
}
