package io.milerix.metadata.pipeline.interactive.request.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to import SQL into a pipeline; import_model holds the JSON of the import model.
 */
public class GetSQLImportRequest {

    @JsonProperty("pipeline_id")
    private String pipelineId;
    /**
     * Declared as Object, so any JSON shape is accepted and kept as the mapper's generic maps and
     * lists.
     */
    @JsonProperty("import_model")
    private Object importModel;

    public String getPipelineId() {
        return pipelineId;
    }

    public Object getImportModel() {
        return importModel;
    }
}
