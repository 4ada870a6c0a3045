package io.milerix.metadata.exception;

/**
 * Raised when the metadata layer cannot reach its store.
 */
public class MetadataAccessException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the cause keeps the store's own error.
     */
    public MetadataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
