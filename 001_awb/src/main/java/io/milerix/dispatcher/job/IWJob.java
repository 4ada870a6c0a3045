package io.milerix.dispatcher.job;

import io.milerix.dispatcher.job.conf.DispatcherJobConf;

import java.util.List;

/**
 * A job the dispatcher launches: it calls init first, then uploadResources, reads the launch
 * details (type, name, conf, class path, main class and arguments) and calls cleanup with the
 * final status when the job has ended.
 */
public interface IWJob {

    void init(String jobId);

    String getJobId();

    JobDispatcherType getJobType();

    String getJobName();

    void uploadResources();

    DispatcherJobConf getJobConf();

    List<String> getClassPathJars();

    String getMainClass();

    String[] getMainClassArgs();

    /**
     * Takes the final status, so cleanup can act differently for succeeded, failed and cancelled
     * jobs.
     */
    void cleanup(JobStatus jobStatus);
}
