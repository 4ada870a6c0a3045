/*
 * Adds a build mode and a partition key to the sink settings.
 */
package io.milerix.metadata.impl.dto.tables.configuration;

/**
 * Configuration of a Cosmos DB target collection.
 */
public class CosmosdbTargetConfiguration extends SinkConfigurations {

    /**
     * A field of its own, separate from the build_mode inherited from SinkConfigurations;
     * setBuildMode sets only this one.
     */
    private String buildMode;
    private String partitionKey;

    public CosmosdbTargetConfiguration() {
        super("COSMOS_DB");
    }

    public void setBuildMode(String buildMode) {
        this.buildMode = buildMode;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }
}
