/*
 * Unchecked exception carrying a message and, optionally, the cause it wraps.
 */
package io.milerix.platform.common.exception;

/**
 * Unchecked platform exception.
 */
public class IWException extends RuntimeException {

    public IWException(String message) {
        super(message);
    }

    public IWException(String message, Throwable cause) {
        super(message, cause);
    }
}
