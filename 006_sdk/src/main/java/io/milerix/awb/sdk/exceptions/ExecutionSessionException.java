/*
 * Checked exception declared by ExecutionEngineSession statement methods; it adds nothing beyond
 * Exception's constructors.
 */
package io.milerix.awb.sdk.exceptions;

public class ExecutionSessionException extends Exception {
    public ExecutionSessionException() {
    }

    public ExecutionSessionException(String message) {
        super(message);
    }

    public ExecutionSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
