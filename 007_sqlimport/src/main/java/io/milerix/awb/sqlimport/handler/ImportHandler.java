/*
 * Drives one SQL import request through its stages and returns the outcome as JSON. The model is
 * either converted from the job's request or passed in, and every stage writes its results back
 * into that single ImportModel. convert picks a stage, then either parses the SQL to list source
 * tables and leftover parameters, or loads the mapped tables and turns the SQL into a pipeline.
 * Failures are caught in convert and returned as errors beside the model, and serialization
 * finally rewrites the pipeline JSON through the wrapper built during that call.
 */
package io.milerix.awb.sqlimport.handler;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.sqlimport.converter.CalciteConverter;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.dto.ImportModel;
import io.milerix.awb.sqlimport.dto.ImportModelStage;
import io.milerix.awb.sqlimport.dto.PipelineModel;
import io.milerix.awb.sqlimport.dto.TableMapping;
import io.milerix.awb.sqlimport.structure.TableIdentifier;
import io.milerix.awb.sqlimport.util.PipelineWrapper;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.pipeline.interactive.response.dto.ImportSqlResponse;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.sql.parser.SqlParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportHandler {

    public final static Logger LOGGER = LoggerFactory.getLogger(ImportHandler.class);
    private ImportModel importModel;
    private JobContext jobContext;
    /**
     * Filled only by the first stage with the tables the parser finds; pipeline building derives
     * its own maps from the mappings instead.
     */
    private VisitorContext context;

    public ImportHandler(JobContext jobContext){
        this.jobContext = jobContext;
        try {
            // Turns the request's model into an ImportModel instance by writing it to JSON and
            // parsing it back with this class's annotations.
            String importModelJson = AwbUtil.serialize(jobContext.getSqlImportRequest().getImportModel());
            importModel = (ImportModel) AwbUtil.parse(importModelJson, ImportModel.class);
            final Map<TableIdentifier, String> tableToIdMap = Maps.newHashMap();
            final Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap = Maps.newHashMap();
            this.context = new VisitorContext(tableToIdMap, tableToColumnsMap);
        }catch (IOException e){
            // Surfaces an I/O failure unchecked, so construction fails instead of leaving
            // importModel null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Stage results are written straight into the given model.
     */
    public ImportHandler(JobContext jobContext, ImportModel importModel){
        this.jobContext = jobContext;
        this.importModel = importModel;
        final Map<TableIdentifier, String> tableToIdMap = Maps.newHashMap();
        final Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap = Maps.newHashMap();
        this.context = new VisitorContext(tableToIdMap, tableToColumnsMap);
    }

    /**
     * If a stage throws, the errors are set and the model is still attached as the failing step
     * left it, e.g. processingStage MAPPINGS when pipeline building failed after its first line.
     */
    public String convert(){
        ImportSqlResponse importSqlResponse = new ImportSqlResponse();
        try {
            LOGGER.info("Convert Import Model");
            checkNextStage(getConversionStage());
        }catch (Exception e){
            LOGGER.error("Exception in Convert Import Model {}", Throwables.getStackTraceAsString(e));
            e.printStackTrace();
            importSqlResponse.setErrors(AwbUtil.convertToErrorWrapper(e));
        }
        importSqlResponse.setData(importModel);
        return getSerializedSQLImportResponse(importSqlResponse);
    }

    /**
     * Field-only visibility means getters such as getTableIdentifier are not serialized, the
     * ignored pipelineWrapper field stays out, and the field annotations fix the key names.
     */
    private String getSerializedSQLImportResponse(ImportSqlResponse importSqlResponse){
        try{
            ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            String importSqlResponseJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(importSqlResponse);
            // Without a pipeline, or without the wrapper built in this call, there is nothing to rewrite, so the plain JSON is returned.
            if(importModel.getPipelineModel() == null || importModel.getPipelineModel().getPipeline() == null || importModel.getPipelineModel().getPipelineWrapper() == null) return importSqlResponseJson;
            JsonNode importSqlResponseJsonNode = mapper.readTree(importSqlResponseJson);
            // The pipeline and model segments match ImportModel.PIPELINE_KEY and
            // PipelineModel.MODEL_KEY; if either key changes, get returns null here and the next
            // call throws a NullPointerException.
            String pipelineJson = importSqlResponseJsonNode.get("data").get("pipeline").get("model").toString();
            String pipelineWithLoc = importModel.getPipelineModel().getPipelineWrapper().wrapLocation(pipelineJson);
            ((ObjectNode)importSqlResponseJsonNode.get("data").get("pipeline")).put("model", mapper.readTree(pipelineWithLoc));
            // JsonNode.toString gives compact output, unlike the pretty-printed text of the early
            // return above.
            return importSqlResponseJsonNode.toString();
        }catch (Exception e){
            // Rethrows the exception, wrapping a checked one in RuntimeException, so the caller of
            // convert gets the failure.
            Throwables.propagate(e);
        }
        return "{}";
    }

    /**
     * A model sent back at the MAPPINGS stage gets its pipeline built, as one sent at PIPELINE.
     */
    private void checkNextStage(ImportModelStage stage){
        try{
            LOGGER.info("Convert Import Model Stage = {}", stage);
            // Only a bare SQL request goes to table extraction; MAPPINGS and PIPELINE both rebuild
            // the pipeline from the mappings.
            if(stage == ImportModelStage.IMPORTED_SQL){
                updateTableMappings();
            }else if(stage == ImportModelStage.MAPPINGS || stage == ImportModelStage.PIPELINE){
                getPipelineModel();
            }
        }catch (Exception e){
            // Rethrown so convert can record it in the response errors.
            Throwables.propagate(e);
        }
    }

    /**
     * Picks the stage to run:
     *      - the processing stage sent in the model, if present
     *      - PIPELINE when mappings are present
     *      - IMPORTED_SQL otherwise
     */
    private ImportModelStage getConversionStage(){
        // A stage sent in the request wins even when mappings exist; with stage null, two mappings
        // give PIPELINE, while null or empty mappings give IMPORTED_SQL.
        Preconditions.checkNotNull(importModel, "Spec is null");
        if(importModel.getProcessingStage() != null){
            LOGGER.info("Stage already exists = {}", importModel.getProcessingStage());
            return importModel.getProcessingStage();
        }else if(importModel.getMappings() != null && importModel.getMappings().size() > 0){
            LOGGER.info("Mapping Size > 0 so setting stage to = {}", ImportModelStage.PIPELINE);
            return ImportModelStage.PIPELINE;
        }
        LOGGER.info("Default stage to sql {}", ImportModelStage.IMPORTED_SQL);
        return  ImportModelStage.IMPORTED_SQL;
    }

    private void updateTableMappings() throws SqlParseException {
        // Set before parsing, so a parse failure leaves the model marked at this stage in the
        // error response.
        importModel.setProcessingStage(ImportModelStage.IMPORTED_SQL);
        LOGGER.info("Updating Table Mapping ");
        CalciteConverter sqlImport = new CalciteConverter(importModel.getImportedSql(), importModel.getImportConfiguration());
        // Fills the shared context with the tables read from the SQL, which drives both the
        // mappings and the parameter filter below.
        sqlImport.fetchTableDetails(context);
        Set<TableIdentifier> tables = context.getSourceTableMapping().getTables();
        tables.forEach(tableIdentifier -> LOGGER.info("Schema: {} Table: {}", tableIdentifier.getSchemaName(), tableIdentifier.getTableName()));
        // Each mapping holds only the original names; no target id is set here.
        importModel.setMappings(tables.stream().map(TableMapping::new).collect(Collectors.toList()));
        updateParameters(tables);
        // Once marked MAPPINGS, a resubmitted copy of the returned model is routed to pipeline
        // building by getConversionStage.
        importModel.setProcessingStage(ImportModelStage.MAPPINGS);
        LOGGER.info("Updated Table Mapping ");
    }

    private void updateParameters(Set<TableIdentifier> tables){
        // Drops every parameter for which any listed table's contains returns true, and wraps each
        // remaining parameter string in a KVPair.
        List<KVPair> parameters = context.getSourceTableMapping().getPipelineParameters().stream().filter(parameter -> !parameterInTableMapping(parameter, tables)).map(KVPair::new).collect(Collectors.toList());

        // Creates the PipelineModel on demand so parameters can be stored before any pipeline
        // exists.
        if(importModel.getPipelineModel() == null){
            importModel.setPipelineModel(new PipelineModel());
        }
        importModel.getPipelineModel().setPipelineParameters(parameters);
    }

    private boolean parameterInTableMapping(String parameter, Set<TableIdentifier> tables){
        return tables.stream().anyMatch(table -> table.contains(parameter));
    }

    /**
     * Rebuilds the pipeline from the current mappings on every call, replacing any pipeline and
     * wrapper already in the model while leaving its parameters untouched.
     */
    private void getPipelineModel() throws SqlParseException {
        importModel.setProcessingStage(ImportModelStage.MAPPINGS);
        LOGGER.info("Generating Pipeline Model with Mapping");
        Map<TableIdentifier, String> tableToIdMap = getTableMapping();
        Map<String, String> tableIdToName = Maps.newHashMap();
        // Loads every mapped table from the metastore and, as a side effect, fills tableIdToName
        // for the wrapper set below.
        Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap = getTableColumnMap(tableToIdMap, tableIdToName);
        CalciteConverter sqlImport = new CalciteConverter(importModel.getImportedSql(), tableToIdMap, tableToColumnsMap, jobContext, importModel.getImportConfiguration());
        Pipeline pipeline = sqlImport.convertSqlToPipeline();
        if(importModel.getPipelineModel() == null){
            LOGGER.info("Pipeline Model null in request set new object");
            importModel.setPipelineModel(new PipelineModel());
        }
        LOGGER.info("Setting Pipeline");
        importModel.getPipelineModel().setPipeline(pipeline);
        importModel.getPipelineModel().setPipelineWrapper(new PipelineWrapper(pipeline));
        // The wrapper is built from the new pipeline, and the response serializer reads it to
        // rewrite the pipeline JSON.
        importModel.getPipelineModel().getPipelineWrapper().setPipelineNodeLocationMap();
        importModel.getPipelineModel().getPipelineWrapper().setTableIdToName(tableIdToName);
        // Reached only after conversion succeeds, so PIPELINE marks a model that really holds a
        // pipeline.
        importModel.setProcessingStage(ImportModelStage.PIPELINE);
    }

    /**
     * For each mapped table, loads the entity by id, records its table name under that id and
     * collects its column names in metastore order; duplicate names collapse in the LinkedHashSet,
     * and a table with null columns gets an empty set.
     */
    private Map<TableIdentifier, LinkedHashSet<String>> getTableColumnMap(Map<TableIdentifier, String> tableToIdMap, Map<String,String> tableIdToName){
        Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap = Maps.newHashMap();
        tableToIdMap.keySet().forEach(tableIdentifier -> {
            String tableId = tableToIdMap.get(tableIdentifier);
            PipelineTableEntity tableObject = AwbMetastoreUtil.loadTable(tableId);
            // An id that loads nothing fails the whole stage, with the table name in the message.
            Preconditions.checkNotNull(tableObject, "%s Mapping mismatch!", tableIdentifier.tableName);
            tableIdToName.put(tableId, tableObject.getTable());
            List<ColumnProperties> columns = tableObject.getColumns();
            LinkedHashSet<String> columnNames = Sets.newLinkedHashSet();
            if(columns != null){
                columns.forEach(column -> {
                    String colName = column.getName();
                    columnNames.add(colName);
                });
            }
            tableToColumnsMap.put(tableIdentifier, columnNames);
        });
        return tableToColumnsMap;
    }

    /**
     * Builds the identifier-to-id map the converter uses; a schema left blank is keyed as default
     * through getTableIdentifier.
     */
    private Map<TableIdentifier, String> getTableMapping() {
        Map<TableIdentifier, String> tableToIdMap = Maps.newHashMap();
        if (importModel.getMappings() != null) {
            importModel.getMappings().forEach(tableMapping -> {
                String tableId = tableMapping.getTableMappingEntity().getValue();
                TableIdentifier tableIdentifier = tableMapping.getTableIdentifier();
                // A mapping with a null target value or no recommendation is left out of the map.
                if(tableId != null && tableIdentifier != null){
                    tableToIdMap.put(tableIdentifier, tableId);
                }
            });
        }
        return tableToIdMap;
    }
}
