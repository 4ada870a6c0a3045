/*
 * Imports pipeline metadata as a standalone job, with main running prepare, validate, execute and
 * cleanup in order. Execute writes start and completion entries to the job summary around the
 * import. On failure it logs the error, records it in the summary and rethrows it, wrapping
 * anything other than IWRunTimeException under the metadata build error key.
 */
package io.milerix.awb.driver.impl;

import com.google.common.base.Throwables;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.PipelineBaseJobDriver;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.builder.MetadataImportBuilder;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.config.AwbUtil;

public class MetadataImportJobDriver  extends PipelineBaseJobDriver {

    @Override
    public void execute(JobContext jobContext) {
        try {
            ProgressUtil.addToJobSummary(jobId,entityJobType,"Starting Pipeline metadata Import Build");
            MetadataImportBuilder metadataImportBuilder = new MetadataImportBuilder();
            metadataImportBuilder.importMetadata(jobContext);
            ProgressUtil.addToJobSummary(jobId,entityJobType,"Pipeline metadata import build completed");
            LOGGER.info("Pipeline metadata import build completed");
        } catch (Exception e) {
            LOGGER.error("Exception {}", AwbUtil.getErrorMessage(e));
            ProgressUtil.addToJobSummary(jobId,entityJobType,"Failed during metadata import build : "+e.getMessage());
            Throwables.propagate(e instanceof IWRunTimeException ? e :
                    new IWRunTimeException("{BATCH_PIPELINE_METADATA_BUILD_ERROR}", e));
        } finally {
            // Cleanup runs here whether the import succeeded or threw; when it throws, main never
            // reaches its own cleanup call.
            this.cleanup(jobContext);
        }
    }

    public static void main(String args[]) {
        MetadataImportJobDriver driver = new MetadataImportJobDriver();
        JobConf jobConf = driver.getJobConf(args);
        JobContext jobContext = new JobContext(jobConf);
        driver.prepare(jobContext);
        driver.validate(jobContext);
        driver.execute(jobContext);
        driver.cleanup(jobContext);
    }
}
