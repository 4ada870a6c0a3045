package io.milerix.awb.sqlimport.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The model exchanged during a SQL import.
 * The following is the flow through the {@link ImportModelStage}
 * <ul>
 *     <li>Submit request with only imported Sql </li>
 *     <li>System fills in the table mappings and the pipeline parameters</li>
 *     <li>The mappings can be edited and sent back</li>
 *     <li>System creates the Pipeline Model from the mappings</li>
 * </ul>
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportModel {

    /**
     * These keys double as JSON property names, so renaming one changes the wire format.
     */
    public static final String IMPORT_SQL_KEY = "imported_sql"; // stage one of import model
    public static final String MAPPINGS_KEY = "mappings"; // stage two of import model
    public static final String PIPELINE_KEY = "pipeline"; // stage three of import model
    public static final String PROCESSING_STAGE_KEY = "processing_stage";
    public static final String IMPORT_CONFIGURATION_KEY = "import_configuration";

    /**
     * Import Sql is stage one
     * After stage is Imported Sql then it updates the Mappings
     */
    @JsonProperty(IMPORT_SQL_KEY)
    private String importedSql;

    /**
     * The user can modify the mappings after importing the model
     * Mapping -> SchemaIdentifier+TableIdentifier -> TableId
     */
    @JsonProperty(MAPPINGS_KEY)
    private List<TableMapping> mappings = null;

    /**
     * Model is the final pipeline
     * Stage three is Pipeline
     * @see PipelineModel
     */
    @JsonProperty(PIPELINE_KEY)
    private PipelineModel pipelineModel;

    /**
     * The stage marks which part is generated until now
     */
    @JsonProperty(PROCESSING_STAGE_KEY)
    private ImportModelStage processingStage;

    /**
     * Optional; when absent the field is left out of the JSON because of NON_NULL inclusion.
     */
    @JsonProperty(IMPORT_CONFIGURATION_KEY)
    private ImportConfiguration importConfiguration;

    public String getImportedSql() {
        return importedSql;
    }

    public void setImportedSql(String importedSql) {
        this.importedSql = importedSql;
    }

    public List<TableMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<TableMapping> mappings) {
        this.mappings = mappings;
    }

    public PipelineModel getPipelineModel() {
        return pipelineModel;
    }

    public void setPipelineModel(PipelineModel pipelineDag) { this.pipelineModel = pipelineDag; }

    public ImportModelStage getProcessingStage() {
        return processingStage;
    }

    public void setProcessingStage(ImportModelStage processingStage) {
        this.processingStage = processingStage;
    }

    public ImportConfiguration getImportConfiguration() {
        return importConfiguration;
    }

    public void setImportConfiguration(ImportConfiguration importConfiguration) {
        this.importConfiguration = importConfiguration;
    }
}
