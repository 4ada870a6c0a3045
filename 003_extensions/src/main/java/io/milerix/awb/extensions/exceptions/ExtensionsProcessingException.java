package io.milerix.awb.extensions.exceptions;

/**
 * This custom exception should be thrown from the implemented methods during the initialization,
 * processing, validation of custom source, target and transformer classes.
 */
public class ExtensionsProcessingException extends Exception {

    public ExtensionsProcessingException() {
    }

    public ExtensionsProcessingException(String message) {
        super(message);
    }

    /**
     * Wrap the underlying exception as the cause so the original stack trace stays visible to the
     * pipeline.
     */
    public ExtensionsProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

}
