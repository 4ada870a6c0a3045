/*
 * Uploads a pipeline job's resources from the command line. The job id in the first argument
 * selects the job entity, and its pipeline id and model go onto a JobConf built from the IW conf
 * properties file. DatabricksJobHelper then uploads and cleans up using that conf. Any failure is
 * logged and rethrown as a RuntimeException.
 */
package io.milerix.awb.driver;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfBuilder;
import io.milerix.awb.dispatcher.job.helper.DatabricksJobHelper;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to upload resources through the Databricks job helper.
 */

public class ResourceUploadDriver {

    private static Logger LOGGER = LoggerFactory.getLogger(ResourceUploadDriver.class);

    /**
     * The first argument is the id of the pipeline job whose resources (and, with the file store,
     * metadata) are uploaded; all other configuration comes from the IW conf properties file.
     */
    public void run(String[] args) {
        try {
            Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());
            JobConf jobConf = new JobConfBuilder().withIWConf(iwConf).build();
            // With no argument, args[0] throws here, and the catch below logs the error and
            // rethrows it wrapped.
            jobConf.setJobId(args[0]);
            jobConf.setMetadataServiceImplClass(AwbUtil.getMetadataServiceImpl());
            // The factory is initialised with the service class set just above, before the entity
            // lookup that follows.
            MetadataAccessFactory.getInstance(Util.toProperties(jobConf));
            JobEntity jobEntity = AwbMetastoreUtil.getJobEntity(args[0]);
            jobConf.setPipelineId(jobEntity.getEntityId());
            // The cast assumes the job's params are PipelineParams.
            jobConf.setPipelineModel(((PipelineParams) jobEntity.getParams()).getModel());
            // The job type on the conf handed to the helper is fixed to AWB_BATCH.
            jobConf.setAwbJobType(JobType.AWB_BATCH.name());
            DatabricksJobHelper databricksJobHelper = new DatabricksJobHelper(jobConf);
            databricksJobHelper.uploadResources();
            // cleanup is reached only after uploadResources returns; an exception skips it.
            databricksJobHelper.cleanup();
        } catch (Exception e) {
            LOGGER.error("Error while uploading resources", e);
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        ResourceUploadDriver resourceUploadDriver = new ResourceUploadDriver();
        resourceUploadDriver.run(args);
    }
}
