/*
 * Imports metadata for a pipeline's target tables and attaches each table's export configuration.
 * importMetadata first registers every end-node target as a table, creating it in a crawling state
 * when no matching table exists, and collects table ids keyed by schema and table name. It then
 * reads the job's pipeline parameters and saves each export configuration on the stored table
 * whose key matches. The map from the first step is the only link between the two steps, so they
 * must run in this order.
 */
package io.milerix.awb.pipeline.builder;

import com.google.common.base.Preconditions;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.exception.MetadataAccessException;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.export.ExportDetails;
import io.milerix.metadata.impl.dto.job.export.ExportEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataImportBuilder {

    private Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    public void importMetadata(JobContext jobContext){
        LOGGER.info("Importing metadata for tables");
        Map<String, String> tableToIdMap = loadTables(jobContext);
        //Load job export configurations from JobEntity
        LOGGER.info("Importing export configurations");
        loadExportConfigurations(jobContext, tableToIdMap);
        LOGGER.info("Done Importing export configurations");
    }

    /**
     * The job parameters must be PipelineParams, or the cast throws, and must be non-null. Entries
     * without details, or whose names match no loaded table, are skipped without notice.
     */
    private void loadExportConfigurations(JobContext jobContext, Map<String, String> tableToIdMap) {
        JobEntity jobObject = AwbMetastoreUtil.loadJob(jobContext.getJobId());
        PipelineParams params = (PipelineParams) jobObject.getParams();
        Preconditions.checkNotNull(params, "Parameters cannot be null!!!");
        List<ExportEntity> targetTables = params.getTargetTables();
        if(targetTables != null && !targetTables.isEmpty()) {
            LOGGER.debug("Importing export configurations for object {}", targetTables.size());
            targetTables.forEach(targetTable -> {
                ExportDetails details = targetTable.getDetails();
                if(details != null) {
                    Object exportConfigObj = targetTable.getExportConfiguration();
                    // fill the details
                    String hiveSchemaName = details.getTargetSchemaName();
                    String hiveTableName = details.getTargetTableName();
                    // The key is built with the same concat as loadTables, so schema and table
                    // names must match exactly, case included.
                    String tableId = tableToIdMap.get(concat(hiveSchemaName, hiveTableName));
                    if(tableId != null)  {
                        PipelineTableEntity pipelineTableEntity = AwbMetastoreUtil.loadTable(tableId);
                        Preconditions.checkNotNull(pipelineTableEntity, "no existing table found for {}.{} exiting!!", hiveSchemaName, hiveTableName);
                        AwbMetastoreUtil.saveTableExportConfiguration(pipelineTableEntity, exportConfigObj);
                    }
                }
            });
        } else {
            LOGGER.debug("No export configurations to import");
        }
    }

    /**
     * Anything that is not a LoadTarget is cast to TargetNode, so any other node type throws
     * ClassCastException; getTableName follows the same rule.
     */
    private String getSchemaName(PipelineNode endNode) {
        if(endNode instanceof LoadTarget){
            return ((LoadTarget) endNode).getSchemaName();
        } else {
            return ((TargetNode)endNode).getSchemaName();
        }
    }

    private String getTableName(PipelineNode endNode) {
        if(endNode instanceof LoadTarget){
            return ((LoadTarget) endNode).getTableName();
        } else {
            return ((TargetNode)endNode).getTableName();
        }
    }

    /*
     * Method to load tables from the pipeline models directly in case of import
     * endnodes will give the input tables
     */
    private Map<String, String> loadTables(JobContext jobContext) {
        // For each end-node target, a generator chosen for the node converts it to a table entity,
        // and an existing matching table is looked up, with a new one saved when none is found. A
        // metadata access error is passed to IWRunTimeException.propagate with the code
        // METADATA_ACCESS_EXCEPTION.
        Map<String, String> tableNameToIdMap = new HashMap<>();
        //get end nodes
        List<PipelineNode> endNodes = jobContext.getPipelineModel().getEndNodesTargets();
        TableDAO<PipelineTableEntity> tableRepository = MetadataAccessFactory.getTable();
        LOGGER.debug("Number of target nodes : {}", endNodes.size());
        for(PipelineNode endNode : endNodes){
            try {
                String schemaName = getSchemaName(endNode);
                String tableName = getTableName(endNode);
                MetaStoreObjectGenerator tableGenerator = MetastoreGeneratorFactory.getMetastoreGenerator(endNode, jobContext);
                PipelineTableEntity table = tableGenerator.getConvertedTable();
                String tableId = tableRepository.findTable(table);
                if(tableId == null) {
                    //save the table if not already exist
                    LOGGER.info("New table found to import {} ", tableName);
                    // A new table is marked crawling, with this job as the state modifier and the
                    // job user as creator, before it is saved.
                    table.setState(PipelineTableEntity.PIPELINE_TABLE_STATE_CRAWLING);
                    table.setStateModifiedBy(jobContext.getJobId());
                    table.setCreatedBy(jobContext.getJobUser());
                    tableId = tableRepository.saveTable(table);
                }
                Preconditions.checkNotNull(tableId, "Unable to Save Table to Metadata");
                // A node that is not a SinkVertex still has its table created, but it is left out
                // of the map, so no export configuration is attached to it.
                if(endNode instanceof SinkVertex){
                    tableNameToIdMap.put(concat(schemaName, tableName), tableId);
                }
            } catch (MetadataAccessException e) {
                IWRunTimeException.propagate(e, "METADATA_ACCESS_EXCEPTION");
            }
        }
        return tableNameToIdMap;
    }

    /**
     * Joins the names with "$$" to form the map key; for example, schema "sales" and table
     * "orders" give "sales$$orders".
     */
    private String concat(String hiveSchemaName, String hiveTableName) {
        return hiveSchemaName+"$$"+hiveTableName;
    }
}
