/*
 * Implements SourceDAO: getOne finds a source by _id, matching a 24-digit hex id as an ObjectId,
 * and gives null when no document is found.
 */
package io.milerix.metadata.repo.impl;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.api.dao.sources.SourceDAO;
import io.milerix.metadata.impl.dto.sources.SourceEntity;

public class SourceRepository extends DocumentDAO implements SourceDAO<SourceEntity> {

    public SourceRepository(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    @Override
    public SourceEntity getOne(String sourceId) {
        return findOne(byId(sourceId), SourceEntity.class);
    }
}
