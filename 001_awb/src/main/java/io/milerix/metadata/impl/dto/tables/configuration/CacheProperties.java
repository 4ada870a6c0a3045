package io.milerix.metadata.impl.dto.tables.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.metadata.AwbMetastoreConstants;

/**
 * Cache settings of a target, in the pipeline JSON and in the table document.
 */
public class CacheProperties {

    /**
     * A primitive, so a document without the key reads as cache disabled.
     */
    @JsonProperty(AwbMetastoreConstants.TARGET_CACHE_PROPERTIES_CACHEENABLED_KEY)
    private boolean cacheEnabled;

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }
}
