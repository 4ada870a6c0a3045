package io.milerix.metadata.api.metaAPI;

/**
 * Collections shared by the metadata service and the file store; a collection is named by the
 * lower-cased constant, e.g. "control_table".
 */
public enum MetaDataTableName {
    TABLES,
    JOBS,
    CONTROL_TABLE,
    /**
     * By the lower-casing rule above, this is named "databricks_run_details" in the store.
     */
    DATABRICKS_RUN_DETAILS
}
