/*
 * Runs one dispatcher job for a stored job record. init loads the platform properties into a
 * JobConf, connects the metadata store and reads the job entity. It then asks JobFactory for a
 * state manager, which validates the job, and for a helper, which supplies resources, classpath,
 * arguments and dispatcher config. The accessors read the shared JobConf or delegate to the
 * helper. cleanup closes out through the helper, then records the final status and notifies
 * through the state manager. init must run first, since every other method reads fields it sets.
 */
package io.milerix.awb.dispatcher.job.impl;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfBuilder;
import io.milerix.awb.dispatcher.job.DispatcherJobHelper;
import io.milerix.awb.dispatcher.job.JobFactory;
import io.milerix.awb.dispatcher.job.JobStateManager;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.conf.DispatcherJobConf;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityType;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineJob implements IWJob {

    public static final Logger LOGGER = LoggerFactory.getLogger(PipelineJob.class);

    /**
     * Shared with the state manager and the helper; managers built on BaseJobStateManager add
     * engine, dispatcher type and more to it while they are constructed.
     */
    private JobConf jobConf;
    /**
     * Set only after validation passes, so it stays null when init throws; cleanup allows for
     * that.
     */
    private DispatcherJobHelper jobHelper;
    /**
     * Null until init reaches JobFactory, for example when the metadata lookup fails first;
     * cleanup checks for it.
     */
    private JobStateManager jobStateManager;

    @Override
    public void init(String jobId) {
        Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());
        jobConf = new JobConfBuilder().withIWConf(iwConf).build();
        jobConf.setIWErrorConf(IOUtil.getPropertiesFromFile(AwbPathUtil.getIWErrorPropertiesPath()));
        jobConf.setJobId(jobId);

        String metadataServiceImplClass = AwbUtil.getMetadataServiceImpl();
        jobConf.setMetadataServiceImplClass(metadataServiceImplClass);
        // Called only to set up the factory from the conf properties, so it has to come before the
        // getJob() lookup below.
        MetadataAccessFactory.getInstance(Util.toProperties(jobConf));
        JobEntity jobEntity = MetadataAccessFactory.getJob().getOne(jobId);

        // getMainClass later resolves the driver class from this entity job type.
        jobConf.setEntityJobType(jobEntity.getJobType());

        AwbUtil.initSecurity(jobConf);

        // Creating the state manager can fill further JobConf fields (see BaseJobStateManager),
        // and validation and the helper then read them.
        jobStateManager = JobFactory.getJobStateManager(jobConf);
        try {
            jobStateManager.validateJob();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error occurred during job validation", e);
            IWRunTimeException iwRunTimeException;
            // The message key depends on the entity type. A pipeline entity, compared
            // case-insensitively, gets the pipeline key, and anything else gets the generic job
            // key.
            if (EntityType.pipeline.name().equalsIgnoreCase(jobEntity.getEntityType())) {
                iwRunTimeException = new IWRunTimeException("{PIPELINE_VALIDATION_ERROR}", e);
            } else {
                iwRunTimeException = new IWRunTimeException("{JOB_VALIDATION_ERROR}", e);
            }
            ProgressUtil progressUtil = new ProgressUtil();
            // The error is recorded against the job's progress before rethrowing, so the failure
            // is visible even though init does not return normally.
            progressUtil.addError(jobId, iwRunTimeException.getMessage());
            throw iwRunTimeException;
        }

        jobHelper = JobFactory.getJobHelper(jobConf);

    }

    @Override
    public String getJobId() {
        return jobConf.getJobId();
    }

    @Override
    public JobDispatcherType getJobType() {
        // Maps the dispatcher type string held in JobConf to its enum;
        // BaseJobStateManager.setDispatcherConf and some subclasses write that string.
        return JobDispatcherType.getJobDispatcherTypeFrom(jobConf.getJobDispatcherType());
    }

    @Override
    public String getJobName() {
        // Uses the last dot-separated segment of the driver class. For a.b.SampleDriver and job
        // 42, the split gives three parts, the last is SampleDriver, and the name is
        // DT-SampleDriver-42. A name with no dot is used whole.
        int length = getMainClass().split("\\.").length;
        String className = getMainClass().split("\\.")[length - 1];
        return "DT-" + className + "-" + jobConf.getJobId();
    }

    @Override
    public void uploadResources() {
        try {
            // Needs a completed init, because jobHelper is set only at its end; the checked
            // IOException is rethrown unchecked.
            jobHelper.uploadResources();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DispatcherJobConf getJobConf() {
        return jobHelper.getJobConf();
    }

    @Override
    public List<String> getClassPathJars() {
        return jobHelper.getClassPathJars();
    }

    @Override
    public String getMainClass() {
        return JobFactory.getDriverClass(jobConf.getEntityJobType());
    }

    @Override
    public String[] getMainClassArgs() {
        return jobHelper.getMainClassArgs();
    }

    @Override
    public void cleanup(JobStatus jobStatus) {
        try {
            // The helper's last sync of the job's file store goes first, so the status stays.
            if (jobHelper != null) {
                jobHelper.cleanup();
            }
            if (jobStateManager != null) {
                // State is written before the notification is sent. An IOException from any of
                // these steps skips the rest and surfaces as an unchecked exception.
                jobStateManager.updateState(jobStatus);
                jobStateManager.sendNotification(jobStatus);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
