/*
 * Lists the kinds of pipeline node as an enum, alongside a nested class of string constants. The
 * two sets do not match one to one: some string constants have no enum counterpart, and a few
 * carry a value that differs from their field name.
 */
package io.milerix.awb.pipeline.dto;

/**
 * Names are matched exactly by valueOf, which is case-sensitive and throws
 * IllegalArgumentException for a name not listed here.
 */
public enum PipelineNodeType {
  SOURCE_TABLE,
  TARGET,
  DROP_TABLE,
  JOIN,
  UNION,
  FILTER,
  AGGREGATE,
  UNNEST,
  DISTINCT,
  ANALYTICS_LOGISTIC_REGRESSION,
  ANALYTICS_DECISION_TREE,
  ANALYTICS_RANDOM_FOREST_CLASSIFICATION,
  ANALYTICS_K_MEANS_CLUSTERING,
  CLEANSE,
  DERIVE,
  IN_NOTIN,
  EXISTS_NOTEXISTS,
  FUZZY_MATCH,
  SNOWFLAKE_TARGET,
  COSMOS_DB_TARGET,
  AZURE_SQL_DATAWAREHOUSE_TABLE,
  REDSHIFT_TARGET,
  ANALYTICS_MODEL_EXPORT,
  ANALYTICS_MODEL_IMPORT;

  /**
   * Compile-time string constants, usable in switch labels and annotations where enum values
   * cannot go; every enum constant has a same-named field here.
   */
  public static class Constants {
    public static final String SOURCE_TABLE = "SOURCE_TABLE";
    public static final String TARGET = "TARGET";
    public static final String DROP_TABLE = "DROP_TABLE";
    public static final String JOIN = "JOIN";
    public static final String UNION = "UNION";
    public static final String FILTER = "FILTER";
    /**
     * DUMMY_FILTER has no enum constant, like CUSTOM_TRANSFORMATION, UNPIVOT, MAPR_DB_TARGET,
     * PIVOT, LOOKUP, CUSTOM_SOURCE and CUSTOM_TARGET below, so valueOf rejects these values.
     */
    public static final String DUMMY_FILTER = "DUMMY_FILTER";
    public static final String AGGREGATE = "AGGREGATE";
    /**
     * The value is SPLIT, not UNNEST, so passing this constant to valueOf does not yield
     * PipelineNodeType.UNNEST.
     */
    public static final String UNNEST = "SPLIT";
    public static final String DISTINCT = "DISTINCT";
    public static final String CLEANSE = "CLEANSE";
    public static final String DERIVE = "DERIVE";
    public static final String ANALYTICS_LOGISTIC_REGRESSION = "ANALYTICS_LOGISTIC_REGRESSION";
    public static final String ANALYTICS_DECISION_TREE = "ANALYTICS_DECISION_TREE";
    public static final String IN_NOTIN = "IN_NOTIN";
    public static final String EXISTS_NOTEXISTS = "EXISTS_NOTEXISTS";
    public static final String ANALYTICS_RANDOM_FOREST_CLASSIFICATION =
        "ANALYTICS_RANDOM_FOREST_CLASSIFICATION";
    public static final String ANALYTICS_K_MEANS_CLUSTERING = "ANALYTICS_K_MEANS_CLUSTERING";
    public static final String ANALYTICS_MODEL_EXPORT = "ANALYTICS_MODEL_EXPORT";
    public static final String ANALYTICS_MODEL_IMPORT = "ANALYTICS_MODEL_IMPORT";
    public static final String CUSTOM_TRANSFORMATION = "CUSTOM_TRANSFORMATION";
    public static final String UNPIVOT = "UNPIVOT";
    /**
     * The value is MAPRDB_KEYSTORE_TARGET, which differs from the field name.
     */
    public static final String MAPR_DB_TARGET = "MAPRDB_KEYSTORE_TARGET";
    public static final String PIVOT = "PIVOT";
    public static final String LOOKUP = "LOOKUP";
    public static final String CUSTOM_SOURCE = "CUSTOM_SOURCE";
    public static final String CUSTOM_TARGET = "CUSTOM_TARGET";
    public static final String SNOWFLAKE_TARGET = "SNOWFLAKE_TARGET";
    public static final String AZURE_SQL_DATAWAREHOUSE_TABLE = "AZURE_SQL_DATAWAREHOUSE_TABLE";
    public static final String COSMOS_DB_TARGET ="COSMOS_DB_TARGET";
    public static final String REDSHIFT_TARGET = "REDSHIFT_TARGET";
    public static final String FUZZY_MATCH = "FUZZY_MATCH";
  }
}
