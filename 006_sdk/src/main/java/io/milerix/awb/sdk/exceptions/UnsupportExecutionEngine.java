/*
 * Checked exception offering only Exception's three constructors, with no extra state or
 * behaviour.
 */
package io.milerix.awb.sdk.exceptions;

public class UnsupportExecutionEngine extends Exception {
    public UnsupportExecutionEngine() {
    }

    public UnsupportExecutionEngine(String message) {
        super(message);
    }

    public UnsupportExecutionEngine(String message, Throwable cause) {
        super(message, cause);
    }
}
