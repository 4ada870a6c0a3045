/*
 * Reads and deletes pipeline documents by their _id.
 */
package io.milerix.metadata.repo.impl;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.pipelines.PipelineModelEntity;

public class PipelineDAO extends DocumentDAO {

    public PipelineDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public PipelineModelEntity getOne(String pipelineId) {
        return findOne(byId(pipelineId), PipelineModelEntity.class);
    }

    public void remove(String pipelineId) {
        // byId turns a 24-digit hex id into an ObjectId to match the stored _id; any other id is
        // matched as a string.
        metaDataService.remove(collectionName, byId(pipelineId));
    }
}
