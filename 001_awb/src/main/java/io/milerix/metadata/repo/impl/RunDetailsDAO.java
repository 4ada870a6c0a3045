/*
 * Looks up the run details recorded for a job.
 */
package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.run_details.RunDetails;

public class RunDetailsDAO extends DocumentDAO {

    public RunDetailsDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    /**
     * The run details of a job, or null.
     */
    public RunDetails findRunDetails(String jobId) {
        // toIdValue makes a 24-digit hex job id an ObjectId and leaves any other id a string.
        // Returns the first match, or null.
        return findOne(new BasicDBObject(RunDetails.IW_JOB_ID_KEY, toIdValue(jobId)), RunDetails.class);
    }
}
