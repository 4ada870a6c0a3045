/*
 * Carries a result and an error list, both set through setters; getErrors is the only getter, so
 * the errors are the one value that can be read back from it.
 */
package io.milerix.metadata.pipeline.interactive.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response of the interactive pipeline requests: the result, or the errors.
 */
public class PipelineResponse {

    @JsonProperty("result")
    private Object result;
    @JsonProperty("errors")
    private List<ErrorWrapper> errors;

    public void setResult(Object result) {
        this.result = result;
    }

    public List<ErrorWrapper> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorWrapper> errors) {
        this.errors = errors;
    }
}
