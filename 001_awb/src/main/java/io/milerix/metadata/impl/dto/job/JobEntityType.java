package io.milerix.metadata.impl.dto.job;

/**
 * Job types created by the pipeline jobs themselves.
 */
public enum JobEntityType {
    /**
     * There is no value field, so the constant's name, JOB_GENERATE_CACHE, is its only text.
     */
    JOB_GENERATE_CACHE
}
