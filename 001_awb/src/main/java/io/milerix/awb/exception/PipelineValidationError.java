/*
 * Holds a validation failure's message, detail and error code for display. The constructor and
 * setErrorMessage copy one string into both message and detail. The separate setters let the two
 * diverge afterwards.
 */
package io.milerix.awb.exception;

import io.milerix.awb.pipeline.errors.Code;

public class PipelineValidationError {
    /**
     * The constructor overwrites these initial values, as well as UNKNOWN_ERROR, with its
     * arguments even when those are null.
     */
    private String validationErrorMessage = "";
    private String validationErrorDetail = "";
    private Code errorCode = Code.UNKNOWN_ERROR;

    public PipelineValidationError(String errorMessage, Code errorCode) {
        this.validationErrorMessage = errorMessage;
        this.validationErrorDetail = errorMessage;
        this.errorCode = errorCode;
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }

    /**
     * Keeps message and detail equal, matching what the constructor does.
     */
    public void setErrorMessage(String errorMessage) {
        this.setValidationErrorMessage(errorMessage);
        this.setValidationErrorDetail(errorMessage);
    }

    public void setValidationErrorMessage(String validationErrorMessage) {
        this.validationErrorMessage = validationErrorMessage;
    }

    public String getValidationErrorDetail() {
        return validationErrorDetail;
    }

    public void setValidationErrorDetail(String validationErrorDetail) {
        this.validationErrorDetail = validationErrorDetail;
    }

    public Code getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Code errorCode) {
        this.errorCode = errorCode;
    }

}
