/*
 * Maps a job kind to its creator, passing each creator the same JobContext. SAMPLEDATA and CACHE
 * get creators; BUILD, METACRAWL and INTERACTIVE throw RuntimeException, and a null jobType fails
 * in the switch with NullPointerException.
 */
package io.milerix.awb.job;

import io.milerix.awb.context.JobContext;

public class JobCreatorFactory {

    public static JobCreator getJobCreator(JobContext jobContext, IWJobType jobType) {
        switch (jobType) {
            case SAMPLEDATA:
                return new SampleDataJobCreator(jobContext);
            case CACHE:
                return new CacheJobCreator(jobContext);
            default:
                throw new RuntimeException(" Not implemented JOB_TYPE "+jobType);
        }
    }

}
