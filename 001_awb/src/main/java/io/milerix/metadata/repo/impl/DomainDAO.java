/*
 * Reads and updates domain documents by id; update merges only the entity's non-null fields into
 * the stored domain and writes nothing when no domain has that id.
 */
package io.milerix.metadata.repo.impl;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.domains.DomainEntity;

public class DomainDAO extends DocumentDAO {

    public DomainDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public DomainEntity getOne(String domainId) {
        return findOne(byId(domainId), DomainEntity.class);
    }

    public void update(DomainEntity domain) {
        updateDocument(domain);
    }
}
