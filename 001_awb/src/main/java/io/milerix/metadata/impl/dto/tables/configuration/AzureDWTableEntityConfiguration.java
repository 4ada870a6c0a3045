package io.milerix.metadata.impl.dto.tables.configuration;

/**
 * Configuration of a Azure SQL Data Warehouse target table.
 */
public class AzureDWTableEntityConfiguration extends SinkConfigurations {

    public AzureDWTableEntityConfiguration() {
        // Must equal the AZURE_SQL_DW name in Configuration's JsonSubTypes, the name by which a
        // stored document is read back as this class.
        super("AZURE_SQL_DW");
    }
}
