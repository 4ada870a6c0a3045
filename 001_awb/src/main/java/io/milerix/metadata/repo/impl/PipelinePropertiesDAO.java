/*
 * Keeps pipeline properties keyed by the pipeline id field rather than _id. Reads, upserts and
 * deletes all query that field through byPipeline.
 */
package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.awb.metadata.AwbMetastoreConstants;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.pipeline_properties.PipelineProperties;

/**
 * The node properties of pipelines, one document per pipeline.
 */
public class PipelinePropertiesDAO extends DocumentDAO {

    public PipelinePropertiesDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public PipelineProperties findPipeline(String pipelineId) {
        return findOne(byPipeline(pipelineId), PipelineProperties.class);
    }

    /**
     * Writes the properties over the pipeline's document, or stores them when it has none.
     */
    public void update(PipelineProperties pipelineProperties) {
        BasicDBObject document = toDocument(pipelineProperties);
        // Merges the non-null fields into the first document of that pipeline. Only when none
        // exists is the converted entity inserted, with a hex _id stored as an ObjectId.
        if (!mergeDocument(document, byPipeline(pipelineProperties.getPipelineId()))) {
            metaDataService.insert(collectionName, document);
        }
    }

    public void remove(String pipelineId) {
        metaDataService.remove(collectionName, byPipeline(pipelineId));
    }

    /**
     * Shared by the read, upsert and delete, so all three agree on the field they match.
     */
    private static BasicDBObject byPipeline(String pipelineId) {
        return new BasicDBObject(AwbMetastoreConstants.MONGO_PIPELINE_ID, pipelineId);
    }
}
