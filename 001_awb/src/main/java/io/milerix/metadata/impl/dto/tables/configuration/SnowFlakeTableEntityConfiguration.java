package io.milerix.metadata.impl.dto.tables.configuration;

/**
 * Configuration of a Snowflake target table.
 */
public class SnowFlakeTableEntityConfiguration extends SinkConfigurations {

    public SnowFlakeTableEntityConfiguration() {
        // Must equal the SNOWFLAKE subtype name in Configuration.
        super("SNOWFLAKE");
    }
}
