package io.milerix.metadata.impl.dto.job.params;

/**
 * Build job types; the text is the job type stored on the job and dispatched on.
 */
public enum BuildJobType {
    GENERATE_SAMPLE("generate_sample");

    private final String value;

    BuildJobType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns "generate_sample" rather than the constant name, e.g. in string concatenation.
        return value;
    }
}
