package io.milerix.metadata.repo.impl;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.provisioning.ProvisioningConfiguration;

public class ProvisioningConfigDAO extends DocumentDAO {

    public ProvisioningConfigDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    /**
     * The configuration with this id; with a null id, the deployment's configuration.
     */
    public ProvisioningConfiguration getOne(String configurationId) {
        // A non-hex id is matched as the plain string. A null id passes a null query to findOne.
        return findOne(configurationId == null ? null : byId(configurationId), ProvisioningConfiguration.class);
    }
}
