/*
 * Holds the string keys and collection names that the metastore helpers use to read and write
 * pipeline, table and metrics documents. The constants are grouped by the document or collection
 * they belong to: pipeline fields, table-collection fields and cache settings, then collection
 * names. The class has no state and no behaviour, so the only rule is that each string must match
 * the stored field or collection name exactly.
 */
package io.milerix.awb.metadata;

public class AwbMetastoreConstants {

    // Pipeline Properties
    public static final String MONGO_PIPELINE_ID = "pipeline_id";
    public static final String MONGO_PIPELINE_NODES = "nodes";
    public static final String MONGO_NODE_CHECKSUM  = "checksum";

    public static final String MONGO_PARENT_ENTITY_TYPE = "parent_entity_type";
    public static final String ENTITY_TYPE_PIPELINE = "pipeline";

    public static final String MONGO_PIPELINE = "pipeline";
    //this is batch engine key for tables for given Pipeline will store
    public static final String BATCH_ENGINE = "batch_engine";
    /**
     * Unlike most keys here this one is camelCase, so lookups must use this exact spelling rather
     * than a snake_case form.
     */
    public static final String MONGO_DOMAIN_ID = "domainId";
    public static final String MONGO_ACCESIBLE_PIPELINE_EXTENSIONS = "accessible_pipeline_extensions";
    public static final String MONGO_TARGET_NODE_ID = "target_node_id";

    // table collection
    public static final String CURRENT_DATA_SUBDIR = "current_data_subdir";
    public static final String FULL_PATH_LEGACY = "full";
    public static final String FULL_PATH_TOGGLE_0 = "full_0";
    public static final String FULL_PATH_TOGGLE_1 = "full_1";
    public static final String SCD_TYPE = "scd_type";
    public static final String SCD2_GRANULARITY = "scd2_granularity";
    public static final String SCD1_COLUMNS_KEY = "scd1_columns";
    public static final String READ_SUPPORTED_ENGINES = "read_supported_engines";
    public static final String WRITE_SUPPORTED_ENGINES = "write_supported_engines";
    /**
     * Also camelCase; AwbMetastoreUtil declares the same "rowCount" string as its own ROW_COUNT,
     * so changing one without the other splits the two.
     */
    public static final String ROW_COUNT = "rowCount";

    public static final String TARGET_CACHE_PROPERTIES_KEY = "cache_properties";
    public static final String TARGET_CACHE_PROPERTIES_CACHEENABLED_KEY = "cache_enabled";
    public static final String TARGET_CACHE_PROPERTIES_NATURALKEY_KEY = "natural_key";
    public static final String TARGET_CACHE_PROPERTIES_INDEX_KEY = "index_columns";
    public static final String TARGET_CACHE_PROPERTIES_EXPIRY_KEY = "expiry";
    public static final String TARGET_CACHE_PROPERTIES_TIMERANGE_KEY = "time_range_column";
    public static final String TARGET_CACHE_PROPERTIES_TIMERANGE_START_KEY = "time_range_starts_from";
    public static final String TARGET_CACHE_PROPERTIES_TIMERANGE_END_KEY = "time_range_ends_on";

    // Metastore Collections
    public static final String COLLECTION_TARGET_METRICS = "metrics_table_pipeline_load";
    public static final String COLLECTION_CONTROL_TABLE = "control_table";
    public static final String COLLECTION_ENTITY_CONFIG = "entity_configs";
    public static final String COLLECTION_ANALYTICS_MODELS = "pipeline_analytics_models";
    public static final String COLLECTION_DOMAINS = "domains";
    public static final String COLLECTION_PIPELINES = "pipelines";
    public static final String COLLECTION_PIPELINE_EXTENSIONS = "pipeline_extensions";

}
