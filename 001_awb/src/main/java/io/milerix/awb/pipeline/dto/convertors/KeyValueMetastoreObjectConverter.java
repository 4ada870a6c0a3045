/*
 * Builds the key-value store configuration for a load target while
 * MetaStoreObjectGenerator.getConvertedTable assembles the table entity. It reads the key entity,
 * the store's existence flag, name and type, and the target schema, table and sync mode from the
 * node. The read and write engine lists come from the inherited getSupportedEngines, so both are
 * empty. Unlike the other converters, this class has no logger.
 */
package io.milerix.awb.pipeline.dto.convertors;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.KeyValueTargetNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.KeyValueTableEntityConfiguration;

import java.util.List;
import java.util.stream.Collectors;

public class KeyValueMetastoreObjectConverter extends LoadTargetMetastoreObjectConverter {

    public KeyValueMetastoreObjectConverter(LoadTarget targetNode, JobContext jobContext, List<ColumnProperties> tableColumns) {
        super(targetNode, jobContext, tableColumns);
    }

    public KeyValueMetastoreObjectConverter(LoadTarget targetNode, JobContext jobContext) {
        super(targetNode, jobContext);
    }

    @Override
    protected void setConfigurations() {
        setKVConfigurations();
    }

    /**
     * Records the key entity id, whether the key store exists, its name and type, and the target
     * schema, table and sync mode.
     */
    private void setKVConfigurations() {
        KeyValueTableEntityConfiguration kvConfig = new KeyValueTableEntityConfiguration();
        // The target node must be a KeyValueTargetNode, otherwise the cast throws
        // ClassCastException.
        KeyValueTargetNode keyValueTargetNode = (KeyValueTargetNode) targetNode;
        // getKeyEntity() is dereferenced, so the node must have a key entity before conversion.
        kvConfig.setKeyId(keyValueTargetNode.getKeyEntity().getId());
        kvConfig.setExisting(keyValueTargetNode.isKeyStoreExists());
        kvConfig.setKeyValueStoreName(keyValueTargetNode.getKeyStoreTableName());
        kvConfig.setKeyValueStoreType(keyValueTargetNode.getType());
        kvConfig.setSchemaName(keyValueTargetNode.getSchemaName());
        kvConfig.setTableName(keyValueTargetNode.getTableName());
        // The node needs a non-null sync mode, because it is stored as its string form.
        kvConfig.setSyncMode(keyValueTargetNode.getSyncMode().toString());
        SupportedExecutionEngines executionEngines = getSupportedEngines();
        // Both engine lists come out empty, as the inherited getSupportedEngines returns empty
        // lists.
        kvConfig.setReadSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForReadOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        kvConfig.setWriteSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForWriteOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        // Runs after getConvertedTable has created table and before setCacheProperties.
        table.setConfiguration(kvConfig);
    }
}
