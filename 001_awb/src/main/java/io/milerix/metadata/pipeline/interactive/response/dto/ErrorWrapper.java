/*
 * Collects error details through setters only; the annotated fields are what Jackson writes out,
 * since the class has no getters.
 */
package io.milerix.metadata.pipeline.interactive.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error of an interactive response, with the node and property it concerns when known.
 */
public class ErrorWrapper {

    @JsonProperty("error_message")
    private String errorMessage;
    @JsonProperty("detailed_message")
    private String detailedMessage;
    /**
     * A primitive int, so a wrapper whose code was never set writes 0 rather than leaving the code
     * out.
     */
    @JsonProperty("error_code")
    private int errorCode;
    /**
     * Stays null when the error is not tied to a node.
     */
    @JsonProperty("error_node_id")
    private String errorNodeId;
    @JsonProperty("error_property")
    private String errorProperty;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorNodeId(String errorNodeId) {
        this.errorNodeId = errorNodeId;
    }

    public void setErrorProperty(String errorProperty) {
        this.errorProperty = errorProperty;
    }
}
