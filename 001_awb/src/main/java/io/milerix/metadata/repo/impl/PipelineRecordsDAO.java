package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.metadata.MetaDataService;

/**
 * A collection of records kept per pipeline (versions, locks, logs, ...), which the purge of a
 * pipeline removes.
 */
public class PipelineRecordsDAO extends DocumentDAO {

    private static final String PIPELINE_ID_KEY = "pipelineId";

    public PipelineRecordsDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public void remove(String pipelineId) {
        // Removes every record of the pipeline in this collection, matching the id as the given
        // string.
        metaDataService.remove(collectionName, new BasicDBObject(PIPELINE_ID_KEY, pipelineId));
    }
}
