/*
 * Supplies the behaviour shared by the converters for load-target nodes. The parent pipeline id
 * comes from the job context and the table name from the target node. Cache properties are left
 * unset, and no read or write batch engines are reported. Each subclass only supplies
 * setConfigurations, which casts the node to its own type. For that reason, a converter must be
 * paired with the matching node class.
 */
package io.milerix.awb.pipeline.dto.convertors;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.KeyValueTargetNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.KeyValueTableEntityConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public abstract class LoadTargetMetastoreObjectConverter extends MetaStoreObjectGenerator<LoadTarget> {

    public LoadTargetMetastoreObjectConverter(LoadTarget targetNode, JobContext jobContext, List<ColumnProperties> tableColumns) {
        super(targetNode, jobContext, tableColumns);
    }

    public LoadTargetMetastoreObjectConverter(LoadTarget targetNode, JobContext jobContext) {
        super(targetNode, jobContext);
    }


    @Override
    protected String getParentPipelineId() {
        // The pipeline id comes from the running job's context, not from the node itself.
        return jobContext.getPipelineId();
    }

    @Override
    protected String getTableName() {
        // The node's table name becomes the table entity's name in setTableLevelProperties.
        return targetNode.getTableName();
    }

    /**
     * getConvertedTable calls this as its last step, so load-target tables end up with no cache
     * settings.
     */
    @Override
    protected void setCacheProperties() {
        // no need of cache
    }

    @Override
    protected SupportedExecutionEngines getSupportedEngines() {
        // Two empty lists, one for read and one for write. As a result, every converter in this
        // package that relies on this method reports no batch engines.
        return new SupportedExecutionEngines(Arrays.asList(new BatchEngine[0]), Arrays.asList(new BatchEngine[0]));
    }

    /**
     * Private and not called from this class; like KeyValueMetastoreObjectConverter's, it stores
     * the key entity id.
     */
    private void setKVConfigurations() {
        KeyValueTableEntityConfiguration kvConfig = new KeyValueTableEntityConfiguration();
        KeyValueTargetNode keyValueTargetNode = (KeyValueTargetNode) targetNode;
        kvConfig.setKeyId(keyValueTargetNode.getKeyEntity().getId());
        kvConfig.setExisting(keyValueTargetNode.isKeyStoreExists());
        kvConfig.setKeyValueStoreName(keyValueTargetNode.getKeyStoreTableName());
        kvConfig.setKeyValueStoreType(keyValueTargetNode.getType());
        kvConfig.setSchemaName(keyValueTargetNode.getSchemaName());
        kvConfig.setTableName(keyValueTargetNode.getTableName());
        kvConfig.setSyncMode(keyValueTargetNode.getSyncMode().toString());
        SupportedExecutionEngines executionEngines = getSupportedEngines();
        kvConfig.setReadSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForReadOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        kvConfig.setWriteSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForWriteOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        table.setConfiguration(kvConfig);
    }
}
