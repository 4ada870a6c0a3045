/*
 * Checked exception whose no-argument, message, and message-plus-cause constructors pass their
 * arguments straight to Exception.
 */
package io.milerix.awb.extensions.exceptions;

public class ExtensionsInitializationException extends Exception {
    public ExtensionsInitializationException() {
    }

    public ExtensionsInitializationException(String message) {
        super(message);
    }

    public ExtensionsInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
