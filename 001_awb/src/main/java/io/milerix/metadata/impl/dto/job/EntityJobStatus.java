package io.milerix.metadata.impl.dto.job;

/**
 * Final states of a job; the value is what the job document stores as its status.
 */
public enum EntityJobStatus {
    COMPLETED("completed"),
    FAILED("failed");

    private final String value;

    EntityJobStatus(String value) {
        this.value = value;
    }

    /**
     * Returns the lower-case stored text, e.g. "completed", while name() gives "COMPLETED".
     */
    public String getValue() {
        return value;
    }
}
