package io.milerix.awb.pipeline.errors;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Collects errors in insertion order and tracks the highest severity seen; severity stays NONE
 * while the list is empty.
 */
public class Errors {
    private List<Error> errors = Lists.newLinkedList();
    private Severity severity = Severity.NONE;

    /**
     * Method to add error without detail message
     *
     * @param code     pre-defined Code
     * @param severity pre-defined Severity
     * @param error    description of error itself
     */
    public void addError(Code code, Severity severity, String error) {
        addError(code, severity, error, null);
    }

    /**
     * Method to add error with detail message
     *
     * @param detailMessage additional information about error itself if needed
     * @param code          pre-defined Code
     * @param severity      pre-defined Severity
     * @param error         description of error itself
     */
    public void addError(String detailMessage, Code code, Severity severity, String error) {
        // Passes a null where, so this error carries no JSON route even though it has a detailed
        // message.
        addError(code, severity, error, null, detailMessage);
    }

    /**
     * Method to add error with detail route message
     *
     * @param code          pre-defined Code
     * @param severity      pre-defined Severity
     * @param error         description of error itself
     * @param where         route of error inside JSON document
     */
    public void addError(Code code, Severity severity, String error, String where) {
        errors.add(new Error(code, severity, error, where));
        // Relies on Severity declaration order: a later constant is more severe, so the overall
        // severity only ever rises, e.g. LOW then HIGH then LOW leaves HIGH.
        if (this.severity.compareTo(severity) < 0) {
            this.severity = severity;
        }
    }

    /**
     * Method to add error with detail route message
     *
     * @param code          pre-defined Code
     * @param severity      pre-defined Severity
     * @param error         description of error itself
     * @param where         route of error inside JSON document
     * @param detailedMessage detailed description of error
     */
    public void addError(Code code, Severity severity, String error, String where, String detailedMessage) {
        errors.add(new Error(code, severity, error, where, detailedMessage));
        if (this.severity.compareTo(severity) < 0) {
            this.severity = severity;
        }
    }

    /**
     * Returns the live list, so callers can add or remove entries without updating the tracked
     * severity.
     */
    public List<Error> getErrors() {
        return errors;
    }

    public Severity getSeverity() {
        return severity;
    }
}
