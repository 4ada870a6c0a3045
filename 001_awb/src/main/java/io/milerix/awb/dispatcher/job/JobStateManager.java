/*
 * Contract for per-job lifecycle handling; JobFactory picks the implementation from the
 * configuration's entity job type.
 */
package io.milerix.awb.dispatcher.job;

import io.milerix.awb.conf.JobConf;
import io.milerix.dispatcher.job.JobStatus;

public interface JobStateManager {

    public JobConf getJobConf();

    public void validateJob();

    public void updateState(JobStatus jobStatus);

    public void sendNotification(JobStatus jobStatus);
}
