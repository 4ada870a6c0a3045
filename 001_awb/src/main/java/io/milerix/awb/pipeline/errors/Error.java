/*
 * Holds one validation problem: its code, severity, a short title, the dotted path where it was
 * found and an optional longer description. The constructors are package-private, so instances are
 * built inside this package, as Errors.addError does. Only the detailed message can be changed
 * after construction.
 */
package io.milerix.awb.pipeline.errors;

public class Error {

    private Code code;
    private Severity severity;
    private String error;
    /**
     * Dot-joined field path built by Validator, e.g. fields "nodes" then 2 give "nodes.2"; null
     * when added without a route.
     */
    private String where;
    private String detailedMessage;

    Error(Code code, Severity severity, String error, String where) {
        this.code = code;
        this.severity = severity;
        this.error = error;
        this.where = where;
    }

    Error(Code code, Severity severity, String error, String where, String detailedMessage) {
        this.code = code;
        this.severity = severity;
        this.error = error;
        this.where = where;
        this.detailedMessage = detailedMessage;
    }

    public Code getCode() {
        return code;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getError() {
        return error;
    }

    public String getWhere() {
        return where;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    @Override
    public String toString() {
        // Code and severity are left out, and an unset detail prints as null.
        return "Error{" +
                "error_title='" + error + '\'' +
                ", where='" + where + '\'' +
                ", error_description='" + detailedMessage + '\'' +
                '}';
    }
}
