package io.milerix.metadata.impl.dto.tables.configuration;

/**
 * Configuration of a Redshift target table.
 */
public class RedshiftTableEntityConfiguration extends SinkConfigurations {

    public RedshiftTableEntityConfiguration() {
        // Must equal the REDSHIFT_TARGET subtype name in Configuration.
        super("REDSHIFT_TARGET");
    }
}
