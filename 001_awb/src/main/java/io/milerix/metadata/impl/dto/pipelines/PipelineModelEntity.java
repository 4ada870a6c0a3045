/*
 * Holds a pipeline document's name, domain id and batch engine, with getters only; the domain and
 * engine keys come from shared metastore constants, the name from its field name.
 */
package io.milerix.metadata.impl.dto.pipelines;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.metadata.AwbMetastoreConstants;

/**
 * A document of the "pipelines" collection.
 */
public class PipelineModelEntity {

    private String name;
    @JsonProperty(AwbMetastoreConstants.MONGO_DOMAIN_ID)
    private String domainId;
    @JsonProperty(AwbMetastoreConstants.BATCH_ENGINE)
    private String batch_engine;

    public String getName() {
        return name;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getBatch_engine() {
        return batch_engine;
    }
}
