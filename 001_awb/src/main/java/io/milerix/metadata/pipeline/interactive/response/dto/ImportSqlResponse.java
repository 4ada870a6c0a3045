package io.milerix.metadata.pipeline.interactive.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response of a SQL import: the import model, and the errors when it failed.
 */
public class ImportSqlResponse {

    /**
     * Either field left unset is written as null.
     */
    @JsonProperty("data")
    private Object data;
    @JsonProperty("errors")
    private List<ErrorWrapper> errors;

    public void setData(Object data) {
        this.data = data;
    }

    public void setErrors(List<ErrorWrapper> errors) {
        this.errors = errors;
    }
}
