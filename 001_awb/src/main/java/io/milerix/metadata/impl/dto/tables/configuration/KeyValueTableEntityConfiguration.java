/*
 * Adds key id, store name and type, sync mode and an existing flag, all set-only; it derives from
 * TableConfigurations, so it carries no database, collection or natural key fields.
 */
package io.milerix.metadata.impl.dto.tables.configuration;

/**
 * Configuration of a key-value store target table.
 */
public class KeyValueTableEntityConfiguration extends TableConfigurations {

    private String keyId;
    private String keyValueStoreName;
    private String keyValueStoreType;
    private String syncMode;
    /**
     * Primitive, so an instance whose setExisting was never called holds false.
     */
    private boolean existing;

    public KeyValueTableEntityConfiguration() {
        super("KEY_VALUE");
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyValueStoreName(String keyValueStoreName) {
        this.keyValueStoreName = keyValueStoreName;
    }

    public void setKeyValueStoreType(String keyValueStoreType) {
        this.keyValueStoreType = keyValueStoreType;
    }

    public void setSyncMode(String syncMode) {
        this.syncMode = syncMode;
    }

    public void setExisting(boolean existing) {
        this.existing = existing;
    }
}
