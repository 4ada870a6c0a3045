package io.milerix.metadata.impl.dto.job.entity_configs;

/**
 * A name and value pair: an entity config or a pipeline parameter.
 */
public class KVPair {

    private String name;
    private String value;

    public KVPair() {
    }

    /**
     * Sets only the name; value stays null because this class has no setter for it.
     */
    public KVPair(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
