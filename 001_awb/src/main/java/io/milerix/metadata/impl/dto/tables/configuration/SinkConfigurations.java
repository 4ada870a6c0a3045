/*
 * Adds database and collection names, a build mode and a natural key to the base configuration for
 * the external-store subclasses.
 */
package io.milerix.metadata.impl.dto.tables.configuration;

import java.util.List;

/**
 * Configurations of tables written to external stores (warehouses, document stores).
 */
public abstract class SinkConfigurations extends Configuration {

    private String databaseName;
    private String collectionName;
    private String build_mode;
    /**
     * Separate from TableEntityConfiguration's naturalKey, and Configuration declares none, so
     * reading a natural key means first checking which subclass a configuration is.
     */
    private List<String> naturalKey;

    protected SinkConfigurations(String tableConfigType) {
        super(tableConfigType);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public void setBuild_mode(String build_mode) {
        this.build_mode = build_mode;
    }

    public void setNaturalKey(List<String> naturalKey) {
        this.naturalKey = naturalKey;
    }
}
