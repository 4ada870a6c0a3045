package io.milerix.metadata.impl.dto.tables.configuration;

/**
 * Configurations of tables kept in the engines' own metastore (Hive, key-value stores).
 */
public abstract class TableConfigurations extends Configuration {

    /**
     * Subclasses pass the name of their JsonSubTypes entry.
     */
    protected TableConfigurations(String tableConfigType) {
        super(tableConfigType);
    }
}
