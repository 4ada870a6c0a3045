/*
 * Fills in the metastore table entity for a sink target node by supplying the hooks of
 * MetaStoreObjectGenerator: parent pipeline id, table name, cache properties and configuration.
 * setConfigurations hands off to setHiveConfigurations. That method copies the node's naming,
 * location, key, partition, sort, storage and SCD settings into a TableEntityConfiguration. It
 * also stores, as strings, the read and write engines chosen by getSupportedEngines, and attaches
 * the result to the inherited table. The engine choice depends on the job context's batch engine
 * and on whether the node is Hive compatible.
 */
package io.milerix.awb.pipeline.dto.convertors;

import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.awb.utils.StringUtils;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.SortOptions;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SinkTargetMetastoreObjectConverter extends MetaStoreObjectGenerator<TargetNode>{

    public SinkTargetMetastoreObjectConverter(TargetNode targetNode, JobContext jobContext) {
        super(targetNode, jobContext);
    }

    public SinkTargetMetastoreObjectConverter(TargetNode targetNode, JobContext jobContext, List<ColumnProperties> tableColumns) {
        super(targetNode, jobContext, tableColumns);
    }

    @Override
    protected String getParentPipelineId() {
        return targetNode.getParentPipelineId();
    }

    @Override
    protected String getTableName(){
        return targetNode.getTableName();
    }

    @Override
    protected void setConfigurations(){
        setHiveConfigurations();
    }

    @Override
    protected void setCacheProperties(){
        table.setCacheProperties(targetNode.getCacheProperties());
    }

    /**
     * Picks engines from the job's batch engine. Under SPARK, reads are [SPARK] plus HIVE when the
     * node is Hive compatible, and writes are [SPARK]. For example, a Hive-compatible target gives
     * read [SPARK, HIVE] and write [SPARK]. Under HIVE, reads are [HIVE, SPARK] and writes are
     * [HIVE]. Any other engine leaves the switch and throws the RuntimeException, and a null
     * engine makes the switch itself throw NullPointerException.
     */
    @Override
    protected SupportedExecutionEngines getSupportedEngines() {
        BatchEngine currentBatchEngine = jobContext.getBatchEngine();
        switch (currentBatchEngine) {
            case SPARK:
                List<BatchEngine> readbatchEngineList = Lists.newArrayList();
                readbatchEngineList.add(BatchEngine.SPARK);
                // Both SPARK branches return the same write list; only the read list differs.
                if(targetNode.isHiveCompatible()){
                    readbatchEngineList.addAll(Arrays.asList(BatchEngine.HIVE));
                    return new SupportedExecutionEngines(readbatchEngineList, Arrays.asList(BatchEngine.SPARK));
                }
                return new SupportedExecutionEngines(readbatchEngineList, Arrays.asList(BatchEngine.SPARK));
            case HIVE:
                return new SupportedExecutionEngines(Arrays.asList(BatchEngine.HIVE, BatchEngine.SPARK), Arrays.asList(currentBatchEngine));
        }
        throw new RuntimeException("Unsupported Batch Engine");
    }


    /** this function prepares the Table entity to be saved as configuration for table entity */
    private void setHiveConfigurations() {
        // The target and Hive names both come from the node's schema and table name, so the two
        // pairs always match.
        TableEntityConfiguration configuration = new TableEntityConfiguration();
        configuration.setTargetSchemaName(targetNode.getSchemaName());
        configuration.setTargetTableName(targetNode.getTableName());
        configuration.setHiveSchemaName(targetNode.getSchemaName());
        configuration.setHiveTableName(targetNode.getTableName());
        configuration.setHDFSPath(targetNode.getHdfsLocation());
        configuration.setNaturalKey(getColumnNames(targetNode.getNaturalKeyColumns()));
        configuration.setPartitionKey(getColumnNames(targetNode.getPrimaryPartitionColumns()));
        configuration.setIndexColumns(getColumnNames(targetNode.getIndexKeyColumns()));
        // Sort entries are mapped straight to SortOptions with column name and order type, not
        // reduced to names like the key columns.
        configuration.setSortByColumns(targetNode.getSortBy().stream()
                .map(sortBy -> new SortOptions(sortBy.getColumnName(), sortBy.getOrderType()))
                .collect(Collectors.toList()));
        configuration.setSecondaryPartitionColumns(getColumnNames(targetNode.getSecondaryPartitionColumns()));
        configuration.setNumberOfSecondaryPartitions(targetNode.getNumSecondaryPartitions());
        configuration.setStorageFormat(targetNode.getStorageFormat());
        configuration.setCompressionFormat(targetNode.getCompressionFormat());
        // A node without an SCD type leaves the configuration's value null, which readers of the
        // stored configuration take as SCD_1.
        configuration.setScdType(targetNode.getSCDType() == null ? null : targetNode.getSCDType().toString());
        configuration.setScd1Columns(getColumnNames(targetNode.getSCD1Columns()));
        configuration.setScd2Granularity(toString(targetNode.getSCD2Granularity()));
        configuration.setDeletedRecordsColumn(targetNode.getDeletedRecordsColumnName());
        configuration.setIsHiveCompatibleTarget(targetNode.isHiveCompatible());

        // Called here so the stored engine lists come from the same node and job context as the
        // rest of this configuration.
        SupportedExecutionEngines executionEngines = getSupportedEngines();

        configuration.setReadSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForReadOperation().stream()
                .map(BatchEngine::toString)
                .collect(Collectors.toList()));

        configuration.setWriteSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForWriteOperation().stream()
                .map(BatchEngine::toString)
                .collect(Collectors.toList()));
        // After this, the SCD type, HDFS path and current data subdirectory are also set on the
        // table entity itself, outside the configuration object.
        table.setConfiguration(configuration);

        table.setScdType(StringUtils.nullSafeToString(targetNode.getSCDType()));
        table.setHdfsPath(targetNode.getHdfsLocation());
        table.setCurrentDataSubdir(targetNode.getCurrDataSubDirectory());
    }

}
