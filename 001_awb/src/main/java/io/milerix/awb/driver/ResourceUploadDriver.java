package io.milerix.awb.driver;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfBuilder;
import io.milerix.awb.dispatcher.job.helper.DatabricksJobHelper;
import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.config.AwbPathUtil;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to upload resources through the Databricks job helper.
 */

public class ResourceUploadDriver {

    private static Logger LOGGER = LoggerFactory.getLogger(ResourceUploadDriver.class);

    /**
     * The arguments are ignored; all configuration comes from the IW conf properties file.
     */
    public void run(String[] args) {
        try {
            Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());
            JobConf jobConf = new JobConfBuilder().withIWConf(iwConf).build();
            DatabricksJobHelper databricksJobHelper = new DatabricksJobHelper(jobConf);
            databricksJobHelper.uploadResources();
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
