package io.milerix.awb.tools;

import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.metadata.impl.dto.job.EntityJobStatus;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job_summary.JobSummary;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Date;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes job status, timing, progress and errors to the metadata store.
 */
public class ProgressUtil {

    private static final Log LOGGER = LogFactory.getLog(ProgressUtil.class);

    /**
     * This method updates the job status.
     * @param jobId
     * @param status
     */
    public void updateStatus(String jobId, EntityJobStatus status) {
        LOGGER.info("updating job status to " + status);
        JobEntity jobEntity = getJobEntity(jobId);
        // Statuses other than FAILED and COMPLETED leave the percentage untouched.
        if (EntityJobStatus.FAILED == status) {
            jobEntity.setPercentCompleted(0);
        } else if (EntityJobStatus.COMPLETED == status) {
            jobEntity.setPercentCompleted(100);
        }
        jobEntity.setStatus(status.getValue());
        updateJob(jobEntity);
    }

    /**
     * call this method at the start of each job, and set start time
     * @param jobId
     */
    public void updateJobStartTime(String jobId) {
        JobEntity jobEntity = getJobEntity(jobId);
        jobEntity.setBuildStartedAt(String.valueOf(System.currentTimeMillis()));
        updateJob(jobEntity);
    }


    /**
     * call this method at the end of each job, and set end time
     * @param jobId
     */
    public void updateJobEndTime(String jobId) {
        JobEntity jobEntity = getJobEntity(jobId);
        jobEntity.setBuildEndedAt(String.valueOf(System.currentTimeMillis()));
        updateJob(jobEntity);
    }

    /**
     * This method adds error to the jobs collection
     * @param jobId
     * @param e
     */
    public void addError(String jobId, Throwable e) {
        LOGGER.info("adding error to jobs collection");
        JobEntity jobEntity = getJobEntity(jobId);
        IWRunTimeException iwRunTimeException;
        // Non-IWRunTimeException causes keep their stack trace in the error log and are reported
        // under the default error.
        if (e instanceof IWRunTimeException) {
            iwRunTimeException = (IWRunTimeException) e;
        } else {
            jobEntity.setErrorLog(ExceptionUtils.getStackTrace(e));
            iwRunTimeException = new IWRunTimeException("{DEFAULT_ERROR}", e);
        }
        String errorMessage = iwRunTimeException.getErrorMessage();
        String errorCode = iwRunTimeException.getErrorCode();
        String errorName = iwRunTimeException.getErrorIdentifier();
        // Stored as name:code:message.
        String error = errorName + ":" + errorCode + ":" + errorMessage;
        jobEntity.setErrorName(errorName);
        jobEntity.setErrorCode(errorCode);
        jobEntity.setError(error);
        // The job summary prefers the detailed message when one exists.
        if (iwRunTimeException.getDetailedErrorMessage() != null) {
            addToJobSummary(jobId, iwRunTimeException.getDetailedErrorMessage());
        } else {
            addToJobSummary(jobId, errorMessage);
        }
        updateJob(jobEntity);
    }

    /**
     * add the error message to jobs collection
     * @param jobId
     * @param errorMessage
     */
    public void addError(String jobId,String errorMessage) {
        JobEntity jobEntity = getJobEntity(jobId);
        jobEntity.setError(errorMessage);
        updateJob(jobEntity);
        addToJobSummary(jobId,errorMessage);
    }

    /**
     *This method add a error message to the jobId
     * @param jobId
     * @param message
     * @param e
     */
    public static void addError(String jobId, String message, Exception e) {
        ProgressUtil progressUtil = new ProgressUtil();
        // With a non-null exception that is not IWRunTimeException nothing is recorded; the
        // message is used only when the exception is null.
        if (e instanceof IWRunTimeException) {
            LOGGER.info("Error : " + ((IWRunTimeException) e).getErrorCode() + ":" + ((IWRunTimeException) e).getErrorMessage());
            progressUtil.addError(jobId, (IWRunTimeException) e);
        } else if (e == null && message != null) {
            progressUtil.addError(jobId, message);
        }
    }

    /**
     * This method add a message or error only to the job summary collection
     * @param jobId
     * @param message
     */
    public static void addToJobSummary(String jobId, String message) {
        addToJobSummary(jobId,null, message);
    }

    /**
     * This method add a message or error only to the job summary collection
     * @param jobId
     * @param message
     */
    public static void addToJobSummary(String jobId,String jobType, String message) {
        JobSummary jobSummary = new JobSummary();
        jobSummary.setJobId(jobId);
        jobSummary.setMessage(message);
        jobSummary.setCreatedAt(new Date());
        MetadataAccessFactory.getJobSummaryDAO().save(jobSummary);
        LOGGER.info(message);
    }

    /**
     * This method updates the job progress for the jobId
     * @param jobId
     * @param progressPercentage
     */
    public static void updateProgress(String jobId,int progressPercentage) {
        updateProgress(jobId,progressPercentage,true);
    }

    /**
     * This method updates the job progress for the jobId
     * @param jobId
     * @param progressPercentage
     * @param isAdditive
     */
    public static synchronized void updateProgress(String jobId,int progressPercentage,boolean isAdditive) {
        JobEntity jobEntity = getJobEntity(jobId);
        if (progressPercentage < 0) { // reset
            progressPercentage = 0;
        } else if (progressPercentage <= 100) {
            // Additive adds to the percentage stored on the job.
            JobEntity storedJob = MetadataAccessFactory.getJob().getOne(jobId);
            if (isAdditive && storedJob != null && storedJob.getPercentCompleted() != null)
                progressPercentage += storedJob.getPercentCompleted();
        }
        if (progressPercentage > 100) { // cap at 100, also a sum, and mark completed
            progressPercentage = 100;
            jobEntity.setStatus(EntityJobStatus.COMPLETED.getValue());
        }
        jobEntity.setPercentCompleted(progressPercentage);
        updateJob(jobEntity);
    }

    /**
     * Builds a partial entity with only the id set, so update must write just the fields set on
     * it.
     */
    private static JobEntity getJobEntity(String jobId) {
        JobEntity jobEntity = new JobEntity();
        jobEntity.setId(jobId);
        return jobEntity;
    }

    private static void updateJob(JobEntity jobEntity) {
        MetadataAccessFactory.getJob().update(jobEntity);
    }
}
