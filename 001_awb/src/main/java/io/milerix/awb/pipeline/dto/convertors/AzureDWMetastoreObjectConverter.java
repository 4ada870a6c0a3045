/*
 * Fills in the Azure DW configuration when MetaStoreObjectGenerator.getConvertedTable builds a
 * table entity for a load target. The configuration receives the build mode, schema, table,
 * natural-key column names and the read and write engine lists. It is then attached to the table
 * entity that the base class is building. The engine lists come from
 * LoadTargetMetastoreObjectConverter.getSupportedEngines, which this class does not override, so
 * both lists are empty.
 */
package io.milerix.awb.pipeline.dto.convertors;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AzureDWNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.AzureDWTableEntityConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureDWMetastoreObjectConverter extends LoadTargetMetastoreObjectConverter {

    /**
     * Per-instance logger named after the runtime class.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    public AzureDWMetastoreObjectConverter(LoadTarget node, JobContext jobContext, List<ColumnProperties> tableColumns) {
        super(node, jobContext, tableColumns);
    }

    public AzureDWMetastoreObjectConverter(LoadTarget targetNode, JobContext jobContext) {
        super(targetNode, jobContext);
    }

    @Override
    protected void setConfigurations() {
        setAzureDWConfigurations();
    }

    private void setAzureDWConfigurations() {
        AzureDWTableEntityConfiguration azureDWConfig = new AzureDWTableEntityConfiguration();
        // The target node must be an AzureDWNode, otherwise the cast throws ClassCastException.
        AzureDWNode DWNode = (AzureDWNode) targetNode;
        // The sync mode's string form becomes the build mode, so the node needs a non-null sync
        // mode.
        azureDWConfig.setBuild_mode(DWNode.getSyncMode().toString());
        azureDWConfig.setSchemaName(DWNode.getSchemaName());
        azureDWConfig.setTableName(DWNode.getTableName());
        // Natural keys are stored by their given names; a null key list becomes an empty list in
        // getColumnNames.
        azureDWConfig.setNaturalKey(getColumnNames(DWNode.getNaturalKeyColumns()));
        SupportedExecutionEngines executionEngines = getSupportedEngines();
        // Both engine lists come out empty because the inherited getSupportedEngines returns empty
        // lists.
        azureDWConfig.setReadSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForReadOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        azureDWConfig.setWriteSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForWriteOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        LOGGER.debug("Successfully created configuration object");
        // Must run after getConvertedTable has created table, which the base class ensures by
        // calling setConfigurations from there.
        table.setConfiguration(azureDWConfig);
    }
}
