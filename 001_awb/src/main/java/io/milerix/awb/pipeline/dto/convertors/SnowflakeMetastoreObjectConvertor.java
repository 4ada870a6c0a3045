/*
 * Builds the Snowflake table configuration for a load target, overriding only the configuration
 * hook of LoadTargetMetastoreObjectConverter. It casts the inherited target node to
 * SnowFlakeTargetNode and copies sync mode (as build mode), database, schema, table and natural
 * key columns. It stores the read and write engine lists from the inherited getSupportedEngines as
 * strings, then attaches the configuration to the table.
 */
package io.milerix.awb.pipeline.dto.convertors;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.SnowFlakeTargetNode;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.SnowFlakeTableEntityConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowflakeMetastoreObjectConvertor extends LoadTargetMetastoreObjectConverter{
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    public SnowflakeMetastoreObjectConvertor(LoadTarget node, JobContext jobContext, List<ColumnProperties> tableColumns) {
        super(node, jobContext, tableColumns);
    }

    public SnowflakeMetastoreObjectConvertor(LoadTarget targetNode, JobContext jobContext) {
        super(targetNode, jobContext);
    }

    @Override
    protected void setConfigurations() {
        setSFConfigurations();
    }

    private void setSFConfigurations() {
        SnowFlakeTableEntityConfiguration sfConfig = new SnowFlakeTableEntityConfiguration();
        // The node given to the constructor must be a SnowFlakeTargetNode; any other LoadTarget
        // throws ClassCastException here.
        SnowFlakeTargetNode SFNode = (SnowFlakeTargetNode) targetNode;
        // The sync mode must be set, since calling toString on a null value throws
        // NullPointerException.
        sfConfig.setBuild_mode(SFNode.getSyncMode().toString());
        sfConfig.setDatabaseName(SFNode.getDatabaseName());
        sfConfig.setSchemaName(SFNode.getSchemaName());
        sfConfig.setTableName(SFNode.getTableName());
        sfConfig.setNaturalKey(getColumnNames(SFNode.getNaturalKeyColumns()));

        // The engine lists come from the parent class and are stored by their toString form, the
        // same shape the Hive sink converter writes.
        SupportedExecutionEngines executionEngines = getSupportedEngines();

        sfConfig.setReadSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForReadOperation().stream()
                .map(Enum::toString)
                .collect(Collectors.toList()));

        sfConfig.setWriteSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForWriteOperation().stream()
                    .map(Enum::toString)
                    .collect(Collectors.toList()));
        LOGGER.debug("Successfully created configuration object");
        table.setConfiguration(sfConfig);
    }

}
