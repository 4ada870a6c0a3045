package io.milerix.platform.common.core;

/**
 * Kind of job run on an entity; the lower-case names are the values stored as a job record's job
 * type and in the job conf key pipeline_job_type.
 */
public enum EntityJobType {
    pipeline_build,
    generate_sample,
    /**
     * Same value as the job type for which JobDAO reads DeleteEntityParams.
     */
    delete_entity,
    pipeline_metadata,
    pipeline_metadata_build,
    schema_change
}
