/*
 * Builds the Cosmos DB configuration for a load target while
 * MetaStoreObjectGenerator.getConvertedTable assembles the table entity. The node's schema name
 * serves as both the database name and the schema name. Its table name serves as both the
 * collection name and the table name. The partition key comes from the node's properties. The read
 * and write engine lists come from the inherited getSupportedEngines, which returns empty lists,
 * so both lists are empty. The finished configuration replaces any configuration already set on
 * the table.
 */
package io.milerix.awb.pipeline.dto.convertors;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.CosmosdbTargetNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.CosmosdbTargetConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosmosdbMetastoreObjectConvertor extends LoadTargetMetastoreObjectConverter {

    /**
     * Per-instance logger named after the runtime class.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    public CosmosdbMetastoreObjectConvertor(LoadTarget targetNode, JobContext requestContext, List<ColumnProperties> tableColumns) {
        super(targetNode, requestContext, tableColumns);
    }

    public CosmosdbMetastoreObjectConvertor(LoadTarget targetNode, JobContext requestContext) {
        super(targetNode, requestContext);
    }

    @Override
    protected void setConfigurations() {
        setCosmosConfigurations();
    }

    private void setCosmosConfigurations() {
        CosmosdbTargetConfiguration cosmosdbConfiguration = new CosmosdbTargetConfiguration();
        // The target node must be a CosmosdbTargetNode, otherwise the cast throws
        // ClassCastException.
        CosmosdbTargetNode cosmosdbTargetNode = (CosmosdbTargetNode) targetNode;
        // The node needs a non-null sync mode, because its string form is the build mode.
        cosmosdbConfiguration.setBuildMode(cosmosdbTargetNode.getSyncMode().toString());
        // The schema name is stored twice, as the database name here and as the schema name below;
        // the table name likewise serves as both collection and table.
        cosmosdbConfiguration.setDatabaseName(cosmosdbTargetNode.getSchemaName());
        cosmosdbConfiguration.setCollectionName(cosmosdbTargetNode.getTableName());
        cosmosdbConfiguration.setSchemaName(cosmosdbTargetNode.getSchemaName());
        cosmosdbConfiguration.setTableName(cosmosdbTargetNode.getTableName());
        // getProperties() is dereferenced, so the node must carry properties for the partition key
        // to be read.
        cosmosdbConfiguration.setPartitionKey(cosmosdbTargetNode.getProperties().getPartitionKeyColumn());
        SupportedExecutionEngines executionEngines = getSupportedEngines();
        // Both engine lists are empty because the inherited getSupportedEngines returns no
        // engines.
        cosmosdbConfiguration.setReadSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForReadOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        cosmosdbConfiguration.setWriteSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForWriteOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        LOGGER.debug("Successfully created configuration object");
        table.setConfiguration(cosmosdbConfiguration);
    }
}
