/*
 * Static helpers that wrap the MetadataAccessFactory repositories for jobs, tables, sources,
 * pipelines, pipeline properties, control records, analytics models and pending CDC counts. Most
 * lookups pass the repository result straight through and return null when an entity is missing. A
 * few validate with Guava Preconditions and throw instead. Update and query failures are logged
 * and rethrown as unchecked exceptions. The two stale-detection methods return nothing. They fill
 * lists and a set supplied by the caller, and those entries fit the matching remove helpers. The
 * only shared field is the logger, so calls need no particular order.
 */
package io.milerix.awb.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.AnalyticsModelExportNode;
import io.milerix.awb.pipeline.dto.AuditColumnProperties;
import io.milerix.awb.pipeline.dto.KeyValueTargetNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.tools.PurgeUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.analytics_model.AnalyticsModelEntity;
import io.milerix.metadata.impl.dto.control_table.ControlTableEntity;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.Params;
import io.milerix.metadata.impl.dto.pipeline_properties.PipelineProperties;
import io.milerix.metadata.impl.dto.pipelines.PipelineModelEntity;
import io.milerix.metadata.impl.dto.sources.SourceEntity;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.Configuration;
import io.milerix.metadata.impl.dto.tables.configuration.KeyValueTableEntityConfiguration;
import io.milerix.metadata.impl.dto.tables.configuration.SinkConfigurations;
import io.milerix.metadata.impl.dto.tables.configuration.TableConfigurations;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwbMetastoreUtil {

    private static Logger LOGGER = LoggerFactory.getLogger(AwbMetastoreUtil.class);

    /**
     * Passes the repository result back with no validation; getJobEntity is the checked variant.
     */
    public static JobEntity loadJob(String jobId) {
        JobEntity jobEntity = MetadataAccessFactory.getJob().getOne(jobId);
        return jobEntity;
    }

    public static PipelineTableEntity loadTable(String tableId) {
        PipelineTableEntity pipelineTable = MetadataAccessFactory.getTable().getOne(tableId);
        return pipelineTable;
    }

    /**
     * Unlike loadJob, this fails fast with a NullPointerException when the job, entity type, job
     * type or params are missing.
     */
    public static JobEntity getJobEntity(String jobId){
        JobEntity jobEntity = MetadataAccessFactory.getJob().getOne(jobId);
        Preconditions.checkNotNull(jobEntity, "Unable to load job for id " + jobId);
        String entityType = jobEntity.getEntityType();
        Preconditions.checkNotNull(entityType, "Entity type for job is null " + jobId);
        String buildJobType = jobEntity.getJobType();
        Preconditions.checkNotNull(buildJobType, "Build mode for job is null " + jobId);
        Params params = jobEntity.getParams();
        Preconditions.checkNotNull(params, "Parameters for job is null " + jobId);
        return jobEntity;
    }

    //fetch the last merged watermark of table
    public static String getLastMergedWatermark(SourceNode.Properties properties){
        String tableId = properties.getTableId();
        // The table is loaded before the view check so both branches share one lookup.
        PipelineTableEntity table = loadTable(tableId);
        // For a non-view table the merged watermark wins, with the merged timestamp as fallback.
        // For example, a null watermark and a set timestamp return the timestamp. For a view only
        // the last ingested CDC watermark is consulted. A missing table or unset fields end in
        // null.
        if(!properties.isView()) {
            if (table != null) {
                String lastMergedWatermark = (table.getLastMergedWatermark() != null) ?
                        table.getLastMergedWatermark() :
                        (table.getLastMergedTimestamp() != null) ?
                                table.getLastMergedTimestamp() : null;
                if (lastMergedWatermark != null) {
                    LOGGER.info("Debug string reading last merged watermark {}", lastMergedWatermark);
                    return lastMergedWatermark;
                }
            }
        }
        else{
            if((table!=null)&&(table.getLastIngestedCdcWatermark()!=null)) {
                LOGGER.info("Debug string reading last ingested cdc watermark");
                return  table.getLastIngestedCdcWatermark();
            }
        }
        return null;
    }

    /**
     * Returns true unless the table has a source whose subtype is HIVE or MAPRDB, or it has no
     * source and its configuration is a KeyValueTableEntityConfiguration. A missing table, missing
     * source or null subtype leaves the default true.
     */
    public static Boolean getTableType(String tableId) {
        Boolean containHDFS = true;
        PipelineTableEntity table = loadTable(tableId);
        if(table!=null) {
           if(table.getSource() != null) {
                String sourceId = table.getSource();
                SourceEntity source = MetadataAccessFactory.getSource().getOne(sourceId);
                if (source != null && source.getSourceSubType() != null) {
                    // metastore engines are currently Hive and MaprDB
                    String sourceSubType = source.getSourceSubType();
                    LOGGER.debug("source type for table id {} = {}", tableId, sourceSubType);
                    String[] metaSources = {"HIVE", "MAPRDB"};
                    // The comparison ignores case, so a subtype of "hive" matches "HIVE" and the
                    // result becomes false.
                    containHDFS = !Arrays.stream(metaSources).anyMatch(i -> i.equalsIgnoreCase(sourceSubType));
                }
            } else{
               if(table.getConfiguration() != null) {
                   Configuration configuration = table.getConfiguration();
                   if (configuration instanceof KeyValueTableEntityConfiguration)
                       containHDFS = false;
               }
           }
        }
        return containHDFS;
    }

    /**
     * Copies the repository list into a new ArrayList, so callers can add or remove entries
     * without touching the list getPipelineTables returned.
     */
    public static List<PipelineTableEntity> getPipelineTablesList(String pipelineId) {
        List<PipelineTableEntity> pipelineTablesList = Lists.newArrayList();
        List<PipelineTableEntity> tables = getPipelineTables(pipelineId);
        tables.forEach(pipelineTablesList::add);
        return pipelineTablesList;
    }

    public static List<PipelineTableEntity> getPipelineTables(String pipelineId) {
        List<PipelineTableEntity> tables = MetadataAccessFactory.getTable().getTables(pipelineId);
        return tables;
    }

    public static void removePipelineMetadata(String pipelineId,String jobId) {
        LOGGER.debug("Removing pipeline metadata");
        PurgeUtil purgeUtil = new PurgeUtil(pipelineId,true);
        purgeUtil.deleteEntity();
    }

    /**
     * A null target throws NullPointerException. A target lacking either its pipeline id or its
     * target node id throws IllegalStateException before anything is removed.
     */
    public static void removePipelineTarget(PipelineTableEntity pTarget) {
        Preconditions.checkNotNull(pTarget, "Cannot remove empty pipeline target");
        Preconditions.checkState(pTarget.getPipelineId() != null, "Invalid pipeline target object");
        Preconditions.checkState(pTarget.getTargetNodeId() != null, "Invalid pipeline target object");

        MetadataAccessFactory.getTable().remove(pTarget);
    }

    public static PipelineProperties getNodeProperties(String pipelineId) {
        PipelineProperties pipelineProperties = MetadataAccessFactory.getPipelineProperties().findPipeline(pipelineId);
        return pipelineProperties;
    }

    /**
     * Any repository failure is logged with its full stack trace and rethrown wrapped in
     * IWRunTimeException. The success message is reached only when the update returns normally.
     */
    public static void updateNodeProperties(PipelineProperties properties) {
        LOGGER.debug("Updating nodes checksum for pipeline: \n{}", properties);
        try {
            MetadataAccessFactory.getPipelineProperties().update(properties);
        } catch (Exception e) {
            LOGGER.error("Error while updating checksum for pipeline: {} !\nStackTrace:\n{}", properties.getPipelineId(), Throwables.getStackTraceAsString(e));
            LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(e));
            Throwables.propagate(new IWRunTimeException("{METASTORE_UPDATE_ERROR}", e));
        }
        LOGGER.info("Checksums updated successfully.");
    }

    public static void removePipelineInteractiveMetadata(String pipelineId) {
        LOGGER.info("Removing pipeline interactive metadata");
        MetadataAccessFactory.getPipelineProperties().remove(pipelineId);
    }

    public static void removePipelineControlTable(String pipelineId) {
        LOGGER.info("Removing pipeline control table");
        MetadataAccessFactory.getControlTable().remove(pipelineId);
    }

    /**
     * Returns a fresh list holding the records in the order getAndSort yields them. On any
     * exception the error is logged and rethrown through Throwables.propagate: runtime exceptions
     * pass unchanged and checked ones are wrapped. The return is reached only on success.
     */
    public static List<ControlTableEntity> getPipelineControlRecords(String pipelineId, String jobType) {
        List<ControlTableEntity> controlTables = Lists.newArrayList();
        try {
            List<ControlTableEntity> controlTableEntities = MetadataAccessFactory.getControlTable().getAndSort(pipelineId,jobType);
            if (controlTableEntities.size() > 0) {
                controlTables.addAll(controlTableEntities);
            }
        } catch (Exception e) {
            LOGGER.warn("Exception at loading Control Record query : pipelineId: {}, jobType: {}", pipelineId, jobType);
            LOGGER.warn("Exception {}", e.getMessage());
            e.printStackTrace();
            Throwables.propagate(e);
        }
        return controlTables;
    }

    public static void addControlRecord(ControlTableEntity ct) {
        MetadataAccessFactory.getControlTable().save(ct);
    }

    /**
     * These private overloads resolve a node to its stored table by schema and table name; a node
     * with no stored table gives null.
     */
    private static PipelineTableEntity loadTable(final TargetNode node) {
        return loadTable(node.getSchemaName(), node.getTableName());
    }

    private static PipelineTableEntity loadTable(final LoadTarget node) {
        return loadTable(node.getSchemaName(), node.getTableName());
    }

    /**
     * The method reference resolves to the TargetNode overload. The result keeps the input order
     * and size, holding null wherever a node has no stored table.
     */
    public static List<PipelineTableEntity> loadTables(List<TargetNode> targetNodes) {
        return targetNodes.stream().map(AwbMetastoreUtil::loadTable).collect(Collectors.toList());
    }

    public static PipelineTableEntity loadTable(String schema, String table) {
        PipelineTableEntity tableObj = MetadataAccessFactory.getTable().getOne(schema, table);
        return tableObj;
    }

    public static String getCurrentDataSubDir(final TargetNode node) {
        PipelineTableEntity table = loadTable(node);
        return (table != null) ? table.getCurrentDataSubdir() :null;
    }

    /**
     * The cast is unchecked at compile time, so the caller must know the table holds a
     * TableEntityConfiguration; any other configuration type throws ClassCastException.
     */
    public static TableEntityConfiguration getTableConfiguration(final PipelineTableEntity table) {
       TableEntityConfiguration configuration = (TableEntityConfiguration)table.getConfiguration();
        return configuration;
    }

    private static KeyValueTableEntityConfiguration getKeyValueConfiguration(final PipelineTableEntity table) {
        KeyValueTableEntityConfiguration configuration = (KeyValueTableEntityConfiguration) table.getConfiguration();
        return configuration;
    }

    /**
     * An unknown id throws NullPointerException with the id in the message, instead of returning
     * null like the TargetNode overload below.
     */
    public static Configuration getTableConfiguration(String tableId) {
        PipelineTableEntity table = loadTable(tableId);
        Preconditions.checkNotNull(table, "The referenced table doesn't exist in Metastore. Table-Id: %s", tableId);
        return getTableConfiguration(table);
    }

    public static Configuration getTableConfiguration(final TargetNode node) {
        PipelineTableEntity table = loadTable(node);
        if (table == null)
            return null;
        return getTableConfiguration(table);

    }

    /**
     * Returns null when no table matches the node's schema and table name. The stored
     * configuration must be a KeyValueTableEntityConfiguration or the cast throws.
     */
    public static KeyValueTableEntityConfiguration getKeyValueTableConfiguration(final KeyValueTargetNode node) {
        PipelineTableEntity table = loadTable(node);
        if (table == null)
            return null;
        return getKeyValueConfiguration(table);
    }


    /**
     * An unknown table id throws. A table without columns yields null rather than an empty list.
     */
    public static List<ColumnProperties> getTableColumns(String tableId) {
        PipelineTableEntity table = loadTable(tableId);
        Preconditions.checkNotNull(table, "The referenced table doesn't exist in Metastore. Table-Id: %s", tableId);
        List<ColumnProperties> columns = table.getColumns();
        if (columns == null)
            return null;
        return columns;

    }

    /**
     * Upserts the model keyed by pipeline id and export node id, creating a new entity when none
     * exists. exportNode.updateModel runs after the key fields and ML engine name are set, so the
     * saved entity carries them together with whatever the node writes.
     */
    public static void updateMetastore(JobContext jobContext, String pipelineId, AnalyticsModelExportNode exportNode) {
        AnalyticsModelEntity analyticsModelDBObj = MetadataAccessFactory.getAnalyticsModel().getOne(pipelineId, exportNode.getId());
        if (analyticsModelDBObj == null)
            analyticsModelDBObj = new AnalyticsModelEntity();
        analyticsModelDBObj.setPipelineId(pipelineId);
        analyticsModelDBObj.setAnalyticsModelNodeId(exportNode.getId());
        analyticsModelDBObj.setMLEngineType(jobContext.getMlEngine().toString());
        exportNode.updateModel(analyticsModelDBObj);
        MetadataAccessFactory.getAnalyticsModel().save(analyticsModelDBObj);
    }

    /**
     * For each stored table of the pipeline, derives database, schema and table names from its
     * configuration and looks for matching nodes in the pipeline. With at least one match, the
     * HDFS locations of the matching TargetNodes go into the whitelist set. With none, the table
     * is added to the removal list. Sink tables of the four listed types that lack required names
     * are skipped, so they are neither whitelisted nor removed.
     */
    public static void getStalePipelineTargetDetails(String pipelineId, Pipeline pipeline, List<PipelineTableEntity> removePipelineTableList, Set<String> whiteListHDFSLocation) {
        List<PipelineTableEntity> pipelineTables = getPipelineTables(pipelineId);
        pipelineTables.forEach(dbObject -> {
            Configuration tableConf = dbObject.getConfiguration();
            // A configuration that is not TableConfigurations leaves both names null. A
            // SinkConfigurations overrides them below and is the only case that sets databaseName.
            String targetSchemaName = tableConf instanceof TableConfigurations ? ((TableConfigurations) tableConf).getSchemaName() : null;
            String targetTableName = tableConf instanceof TableConfigurations ? ((TableConfigurations) tableConf).getTableName() : null;
            String databaseName = null;
            if (tableConf instanceof SinkConfigurations) {
                targetSchemaName = ((SinkConfigurations) tableConf).getSchemaName();
                targetTableName = ((SinkConfigurations) tableConf).getTableName();
                databaseName = ((SinkConfigurations) tableConf).getDatabaseName();
                String collectionName = ((SinkConfigurations) tableConf).getCollectionName();
                if ("AZURE_SQL_DW".equals(tableConf.getTableConfigType()) && (targetSchemaName == null || targetTableName == null)) {
                    LOGGER.info("Schema or Table Name Empty in {}", dbObject);
                    // Inside the forEach lambda, return only skips the current table and moves on
                    // to the next.
                    return;
                }
                if ("SNOWFLAKE".equals(tableConf.getTableConfigType()) && (targetSchemaName == null || targetTableName == null || databaseName == null)) {
                    LOGGER.info("Schema or Table Name Empty in {}", dbObject);
                    return;
                }
                if ("COSMOS_DB".equals(tableConf.getTableConfigType()) && (databaseName == null || collectionName == null)) {
                    LOGGER.info("Database or Collection Name Empty in {}", dbObject);
                    return;
                }
                if ("REDSHIFT_TARGET".equals(tableConf.getTableConfigType()) && (targetSchemaName == null || targetTableName == null)) {
                    LOGGER.info("Schema or Table Name Empty in {}", dbObject);
                    return;
                }
            }
            List<PipelineNode> pipelineNodes = AwbUtil.getPipelineTargetNodes(pipeline, databaseName, targetSchemaName, targetTableName);
            LOGGER.info("Pipeline Nodes matching {}.{} are {}", targetSchemaName, targetTableName, pipelineNodes.size());
            if (pipelineNodes.size() > 0) {
                // Each TargetNode match's HDFS location passes through
                // Util.addSeparatorIfNotExists before being added. Matches that are not
                // TargetNodes still count as a match but add no location.
                whiteListHDFSLocation.addAll(pipelineNodes.stream().filter(pipelineNode -> pipelineNode instanceof TargetNode).map(i -> Util.addSeparatorIfNotExists(((TargetNode) i).getHdfsLocation())).collect(Collectors.toList()));
            } else {
                removePipelineTableList.add(dbObject);
            }
        });
    }

    /**
     * Returns the repository's count of pending CDC entries for the table; the value is logged at
     * debug level before returning.
     */
    public static long getTablePendingCDC(String tableId) {
        long pendingCDCs = MetadataAccessFactory.getPendingCDC().count(tableId);
        LOGGER.debug("Fetched pending cdc {} for table {}", pendingCDCs, tableId);
        return pendingCDCs;
    }

    public static AnalyticsModelEntity getAnalyticsModel(String modelId) {
        return MetadataAccessFactory.getAnalyticsModel().getOne(modelId);
    }

    /**
     * When the pipeline record exists, its stored batch engine is returned as is, even if that
     * field is null. Only an unknown pipeline id falls through to the SPARK name.
     */
    public static String getPipelineEngine(String pipelineId) {

        PipelineModelEntity pipeline = MetadataAccessFactory.getPipeline().getOne(pipelineId);

        if (pipeline != null) {
            return pipeline.getBatch_engine();
        } else {
            LOGGER.debug("Not found any record for pipeline Id : {}", pipelineId);
        }
        LOGGER.debug("Using default engine as {}", BatchEngine.HIVE.name());

        return BatchEngine.SPARK.name();
    }

    /**
     * Batch engine and SCD type are each wrapped in a one-element list. Hive compatibility becomes
     * false when the table has no configuration or the flag is unset. The deleted-record flag is
     * true whenever the configuration names a deleted-records column.
     */
    public static AuditColumnProperties getAuditColumnProperties(String schemaName, String tableName) {
        PipelineTableEntity referenceTable = loadTable(schemaName,tableName);
        if(referenceTable == null)
            LOGGER.error("Could not getOne table with schema :{}, table : {}", schemaName, tableName);
        String batchEngine = referenceTable.getBatchEngine();
        String scdType = referenceTable.getScdType();
        Boolean hiveCompatibility = null;
        Object deletedColumns = null;
        if(referenceTable.getConfiguration() != null) {
            TableEntityConfiguration configurationDbObject =
                    (TableEntityConfiguration)referenceTable.getConfiguration();
            hiveCompatibility = configurationDbObject.isIsHiveCompatibleTarget();
            deletedColumns = configurationDbObject.getDeletedRecordsColumn();
        }
        hiveCompatibility = hiveCompatibility==null?false:hiveCompatibility;
        boolean isDeletedProperty = deletedColumns != null;
        return new AuditColumnProperties(Lists.newArrayList(batchEngine),
                Lists.newArrayList(scdType), hiveCompatibility, isDeletedProperty);
    }

    /**
     * Maps each pipeline table's (schema, table) pair to its row count; two tables with the same
     * pair leave the later row count. Any failure reading a configuration, such as a cast to
     * TableEntityConfiguration failing, aborts the whole call. The RuntimeException it raises
     * wraps a message that names the table id.
     */
    public static Map<ImmutablePair<String, String>, Long> fetchRecordCounts(String pipelineId) {
        List<PipelineTableEntity> targetNodes = getPipelineTablesList(pipelineId);
        Map<ImmutablePair<String, String>, Long> recordCounts = Maps.newHashMap();
        targetNodes.forEach(i -> {
            try {
                String schema = ((TableEntityConfiguration) i.getConfiguration()).getSchemaName();
                String table = ((TableEntityConfiguration) i.getConfiguration()).getTableName();
                recordCounts.put(new ImmutablePair<>(schema, table),
                i.getRowCount());
            } catch (Exception e) {
                LOGGER.error("Error while fetching target names from mongo");
                Throwables.propagate(new Exception(String.format("Could fetch schema name and table name for %s", i.getId())));
            }
        });
        return recordCounts;
    }

    /**
     * A null table throws NullPointerException. Otherwise the table's pipeline id is returned,
     * which may itself be null.
     */
    public static String getTablePipelineId(PipelineTableEntity table) {
        String pipelineId = null;
        Preconditions.checkNotNull(table, "Table does not exists");
        if( table.getPipelineId() != null) {
            pipelineId = table.getPipelineId();
        }
        return pipelineId;
    }

    public static String getPipelineName(String pipelineId) {

        PipelineModelEntity pipelineModel = MetadataAccessFactory.getPipeline().getOne(pipelineId);

        return pipelineModel.getName();
    }

    protected static final String DELEGATION_TOKEN_DEFAULT = "service";

    /**
     * Falls back to "service" when the job carries no delegation token.
     */
    public static String getDelegationToken(JobEntity job) {
        return job.getDelegation_token() != null ? job.getDelegation_token() : DELEGATION_TOKEN_DEFAULT;
    }

    /**
     * An unknown creator gives an empty string rather than null.
     */
    public static String getJobUser(JobEntity job) {
        return job.getCreatedBy() != null ? job.getCreatedBy() : "";
    }

    public static void removeAnalyticsModel(AnalyticsModelEntity analyticsModelEntity) {
        MetadataAccessFactory.getAnalyticsModel().remove(analyticsModelEntity);
    }

    /**
     * Adds to the caller's list every stored model of the pipeline whose node id is not among the
     * given ids. A null repository result leaves the list untouched. The log line prints the whole
     * list, including entries the caller put there earlier.
     */
    public static void getPipelineStaleAnalyticsModels(String pipelineId, List<String> analyticsModelNodeIds, List<AnalyticsModelEntity> removeAnalyticsModelNodes) {
        List<AnalyticsModelEntity> pipelineAnalyticsModels = MetadataAccessFactory.getAnalyticsModel().get(pipelineId);
        if (pipelineAnalyticsModels == null) {
            LOGGER.info("Skipping export model clean up");
            return;
        }
        pipelineAnalyticsModels.forEach(dbObject -> {
            String pipelineAnalyticsModelNodeId = dbObject.getAnalyticsModelNodeId();
            if (analyticsModelNodeIds.contains(pipelineAnalyticsModelNodeId)) {
                return;
            }
            removeAnalyticsModelNodes.add(dbObject);
        });
        LOGGER.info("Removing stale Export Models {}", removeAnalyticsModelNodes);
    }

    public static void saveTableExportConfiguration(PipelineTableEntity pipelineTableEntity, Object exportConfig) {
        MetadataAccessFactory.getTable().saveTable(pipelineTableEntity, exportConfig);
    }

    /**
     * The schema name comes from the table's source entity, not its configuration. It is null when
     * the table is unknown or has no source id.
     */
    public static String getHiveSchemaNameForTable(String tableId) {
        String schemaName = null;
        PipelineTableEntity tableEntity = MetadataAccessFactory.getTable().getOne(tableId);
        if (tableEntity != null) {
            String sourceId = tableEntity.getSource();
            if (sourceId != null) {
                SourceEntity sourceEntity = MetadataAccessFactory.getSource().getOne(sourceId);
                schemaName = sourceEntity.getSourceSchemaName();
            }
        }
        return schemaName;
    }

    /**
     * The table name comes from the table's configuration, cast to TableEntityConfiguration. It is
     * null when the table is unknown or has no configuration.
     */
    public static String getHiveTableNameForTable(String tableId) {
        String tableName = null;
        PipelineTableEntity pipelineTableEntity = MetadataAccessFactory.getTable().getOne(tableId);
        if (pipelineTableEntity != null) {
            TableEntityConfiguration configuration = (TableEntityConfiguration) pipelineTableEntity.getConfiguration();
            if (configuration != null) {
                tableName = configuration.getTableName();
            }
        }
        return tableName;
    }

    /**
     * Holds the same string as AwbMetastoreConstants.ROW_COUNT.
     */
    public static final String ROW_COUNT = "rowCount";

}
