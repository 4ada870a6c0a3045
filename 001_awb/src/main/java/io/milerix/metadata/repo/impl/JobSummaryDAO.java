/*
 * Stores job summary messages and deletes them per job; save merges into a message whose id is
 * already stored and otherwise inserts a new document.
 */
package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.job_summary.JobSummary;

/**
 * The summary messages of jobs.
 */
public class JobSummaryDAO extends DocumentDAO {

    private static final String JOB_ID_KEY = "jobId";

    public JobSummaryDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public void save(JobSummary jobSummary) {
        saveDocument(jobSummary);
    }

    /**
     * Removes every message of the job.
     */
    public void remove(String jobId) {
        // Compares jobId with the string exactly as passed; unlike byId, no ObjectId conversion is
        // applied to it.
        metaDataService.remove(collectionName, new BasicDBObject(JOB_ID_KEY, jobId));
    }
}
