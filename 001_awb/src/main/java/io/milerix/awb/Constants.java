/*
 * Holds the program's fixed names, keys and default settings as public static final fields,
 * together with three small enums, with no methods and no state that changes. Other classes read
 * the fields directly. Most String and primitive fields are compile-time constants, so javac
 * copies their values into every class that uses them, and a change needs those classes rebuilt. A
 * few are set when the class is first loaded instead: the two File separators, the watermark Date,
 * the TimeUnit durations, the boxed Impala port and the engine name taken from BatchEngine.
 */
package io.milerix.awb;

import io.milerix.awb.sdk.engine.BatchEngine;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Constants {

    // IW Config
    public static final String IW_HOME = "IW_HOME";
    /**
     * Bare directory names with no separator in them, so they can be joined with
     * DIRECTORY_PATH_SEPARATOR or any path API.
     */
    public static final String CONF_DIR_NAME = "conf";
    public static final String BIN_DIR_NAME = "bin";
    public static final String DT_DIR_NAME = "dt";
    public static final String JOB_DIR_NAME = "job";
    /**
     * Has the same value as DT_DIR_NAME but is a separate constant, so changing one leaves the
     * other as it is.
     */
    public static final String DT_REMOTE_HOME_DIR = "dt";
    public static final String DT_REMOTE_LIBS_DIR = "libs";
    public static final String DT_REMOTE_FILES_DIR = "files";
    public static final String DT_REMOTE_JOBS_DIR = "jobs";
    public static final String DT_REMOTE_JOB_CONF_FILE_NAME = "job_conf.txt";
    public static final String STAGING_DIR = "staging";
    public static final String FILE_STORE_DIR_NAME = "file_store";
    /**
     * This lock file name and the key on the next line go with the resource-upload wait and retry
     * defaults further down.
     */
    public static final String RESOURCE_UPLOAD_LOCK_FILE = "lock.txt";
    public static final String RESOURCE_UPLOAD_LOCK_LAST_UPDATED_TIMESTAMP = "lastUpdatedTimestamp";
    /**
     * Argument name for the job configuration; the next line is a different name, for a path to
     * that configuration.
     */
    public static final String MAIN_CLASS_ARG_NAME_JOB_CONF = "jobConf";
    public static final String MAIN_CLASS_ARG_NAME_JOB_CONF_PATH = "jobConfPath";
    public static final String IW_CONF_PROPERTIES_FILE_NAME = "conf.properties";
    public static final String IW_ERROR_PROPERTIES_FILE_NAME = "error.conf.properties";
    public static final String IW_MANIFEST_FILE_NAME = "manifest.json";
    /**
     * Relative paths here always use '/', whatever DIRECTORY_PATH_SEPARATOR is; the jar's last
     * segment equals DEFAULT_DT_COMMONS_JAR_NAME.
     */
    public static final String DT_COMMONS_JAR_PATH = "lib/dt/jars/dt-commons.jar";
    public static final String DT_EXECUTOR_CONFIGS_FILE_NAME = "dt_executor_configs.yaml";
    /**
     * Ends with '/', so a file name can be appended directly: adding
     * DT_PYTHON_TRANSLATOR_DRIVER_FILE_NAME gives "lib/dt/api/python/python_translator_driver.py".
     */
    public static final String DT_PYTHON_API_HOME = "lib/dt/api/python/";
    public static final String DT_PYTHON_TRANSLATOR_DRIVER_FILE_NAME = "python_translator_driver.py";
    /**
     * The version is part of the file name, so a new egg build needs this string changed.
     */
    public static final String DT_PYTHON_API_EGG_FILE_NAME = "dt-extensions-python-api-1.0.egg";
    public static final String DT_PYSPARK_PYTHON_ENV_VARIABLE = "PYSPARK_PYTHON";
    public static final String DEFAULT_DATABRICKS_TEMPLATE_FILE_NAME = "databricks_defaults.json";
    public static final String DEFAULT_SPARK_CONF_FILE = "/etc/spark2/conf/spark-defaults.conf";
    public static final String DEFAULT_DISPATCHER_CONFIG_FILE_NAME = "dispatcher.properties";
    public static final String DEFAULT_LIVY_CONF_FILE = "livy.properties";

    // IW Special Chars and Constants
    public static final String CLASS_PATH_SEPARATOR = File.pathSeparator;
    /**
     * Taken from java.io.File when the class loads: "/" and ":" on Unix-like systems, "\" and ";"
     * on Windows. Because of this they are not inlined into callers the way the literals are.
     */
    public static final String DIRECTORY_PATH_SEPARATOR = File.separator;
    public static final String HTTP_SCHEME = "http://";
    public static final String HTTPS_SCHEME = "https://";
    public static final String WILDCARD_ASTERISK = "*";
    public static final String FILE_EXTENSION_JAR = ".jar";
    /**
     * Stored as the String "true", unlike the boolean defaults elsewhere in this class.
     */
    public static final String DEFAULT_DT_CLASSPATH_INCLUDE_UNIQUE_JARS = "true";
    public static final String CHAR_SET_UNDERSCORE = "_";
    public static final String CHAR_SET_COMMA = ",";
    public static final String CHAR_SET_COLON = ":";
    public static final String CHARSET_EQUAL = "=";
    public static final String CHARSET_SEMICOLON = ";";
    public static final String DT_PATH_CHECKSUM_FILE = "dt_path_checksum.txt";
    public static final String DEFAULT_DT_COMMONS_JAR_NAME = "dt-commons.jar";
    /**
     * Lower-case strings; the enums below use upper case, so SparkMaster.YARN.name() is "YARN" and
     * does not equal this value.
     */
    public static final String YARN_AS_SPARK_MASTER = "yarn";
    public static final String CLUSTER_AS_SPARK_DEPLOYMENT_MODE = "cluster";
    public static final String DT_SPARK_METRICS_NAMESPACE_PREFIX = "transformation.";
    /**
     * Name prefixes: a job named "Sales" becomes "DT-Sales" here, or "DT-InteractiveJob-Sales"
     * with the interactive prefix.
     */
    public static final String DT_BATCH_JOB_NAME_PREFIX = "DT-";

    public static final String DEFAULT_INTERACTIVE_JOB_USER = "admin";
    public static final String INTERACTIVE_JOB_NAME_PREFIX = "DT-InteractiveJob-";

    // Enums
    public enum FileFormat {
        ORC, PARQUET, DELTA
    }
    public enum SparkDeployMode {
        CLIENT, CLUSTER
    }
    public enum SparkMaster {
        LOCAL, YARN
    }

    // Job specific configurations
    public static final String RUN_ON_DATABRICKS_CLUSTER = "runOnDBCluster";
    public static final boolean DEFAULT_USE_DATABRICKS_JDBC_SESSION = true;
    public static final boolean DEFAULT_SCHEMA_SYNC_ENABLED = true;
    public static final String JOB_ID = "jobId";

    // Spark specific configurations
    public static final String DEFAULT_IW_DT_WORKSPACE = "iw_dt_workspace";
    public static final String DEFAULT_IW_DT_WORKSPACE_BASE_PATH = "/iw/dt/workspace";
    public static final boolean DEFAULT_DT_AUTO_EXCLUSION_ENABLED = true;
    public static final boolean DEFAULT_DT_CUTPOINT_OPTIMIZATION_ENABLED = true;
    public static final int DEFAULT_DT_INTERACTIVE_EXEC_POOL_SIZE = 10;
    public static final String DEFAULT_DT_SCD2_GRANULARITY = "SECOND";
    public static final long DEFAULT_DT_INT_TABLE_MAX_SIZE = 10000L;
    public static final int DEFAULT_DT_BATCH_EXEC_POOL_SIZE = 5;
    public static final int DEFAULT_DT_MERGE_EXEC_POOL_SIZE = 5;
    public static final int DEFAULT_DT_SAMPLING_NUM_THREADS = 5;
    public static final boolean DEFAULT_DT_SHARED_CONNECTION_ENABLED = true;
    /**
     * Worked out in int arithmetic: 3 * 60 * 1000 = 180000 ms, which is three minutes and well
     * within int range.
     */
    public static final int DEFAULT_DT_SHARED_CONNECTION_TIMEOUT_MS = 3 * 60 * 1000;
    public static final boolean DEFAULT_DT_FAIL_ON_NULL_OR_EMPTY_PARTITION_VALUE = false;
    public static final String DEFAULT_IW_HDFS_PREFIX = "hdfs://";
    public static final boolean DEFAULT_DT_HIVE_ANALYZE_WORKS = true;
    public static final boolean DEFAULT_DT_LABEL_AUTO_CAST_ENABLED = true;
    public static final String DEFAULT_DT_ML_PREDICTION_LABEL_CAST_TYPE = "double";
    /**
     * 60 * 1000 is computed as an int and widened to long: 60000 ms.
     */
    public static final long DEFAULT_DT_HIVE_LOGGING_FREQ_MS = 60 * 1000;
    public static final boolean DEFAULT_DT_TARGET_HDFS_CLEANUP = false;
    public static final boolean DEFAULT_DT_COMPUTE_STATS_ENABLED = true;
    public static final boolean DEFAULT_DT_RAND_SAMPLING_ENABLED_KEY = true;
    public static final int DEFAULT_DT_SPARK_MERGE_FILE_NUM = 1;
    public static final int DEFAULT_DT_VALIDATION_PROGRESS_PERCENT = 10;
    public static final int DEFAULT_DT_SCHEMASYNC_PROGRESS_PERCENT = 10;

    // Impala config Defaults
    public static final String DEFAULT_IMPALA_JDBC_DRIVER = "com.cloudera.impala.jdbc41.Driver";
    public static final String DEFAULT_IMPALA_HOST = "localhost";
    /**
     * A boxed Integer rather than an int, so it is not a compile-time constant and is unboxed
     * wherever it is used as a number.
     */
    public static final Integer DEFAULT_IMPALA_PORT = 21050;

    // PMML
    public static final String DT_PMML_FILE_NAME = "pmml.xml";
    public static final String IW_COLUMN_UNIQUE_NAME_PREFIX = "c";
    public static final String DT_INTERACTIVE_APP = "DT_InteractiveApp";

    // Watermarks
    public static final String IW_EXPR_VAR_LOW_WATERMARK = "lowWatermark";
    public static final String IW_EXPR_VAR_HIGH_WATERMARK = "highWatermark";
    /**
     * The instant at epoch millisecond zero. Date is mutable and this one instance is shared by
     * every reader, so calling setTime on it would change the default everywhere.
     */
    public static final Date IW_DEFAULT_LOW_WATERMARK = new Date(0);

    /**
     * Key names for counts of updated, inserted and deleted rows.
     */
    public static final String UPDATED_ROWS = "RowsUpdated";
    public static final String INSERTED_ROWS = "RowsInserted";
    public static final String DELETED_ROWS = "RowsDeleted";

    // Notification service details
    public static final String DEFAULT_NOTIFICATION_SERVICE_HOST = "localhost";
    public static final int DEFAULT_NOTIFICATION_SERVICE_PORT = 3011;

    // UI service details
    public static final String DEFAULT_IW_UI_HOST = "localhost";
    public static final int DEFAULT_IW_UI_PORT = 3000;
    public static final String DEFAULT_IW_META_DB_IP = "localhost";
    public static final boolean DEFAULT_METEOR_HTTPS_ENABLED = false;
    public static final int DEFAULT_METEOR_HTTPS_PORT = 200;

    //Security configurations
    public static final boolean DEFAULT_IW_SECURITY_SENTRY_ENABLED = false;
    public static final boolean DEFAULT_IW_SECURITY_RANGER_ENABLED = false;
    public static final int DEFAULT_GOVERNOR_CLIENT_NUM_RETRIES = 3;
    public static final int DEFAULT_GOVERNOR_CLIENT_RETRY_TIMEOUT_MS = 5000;
    public static final int DEFAULT_GOVERNOR_REQUEST_TIMEOUT_SEC = 30;
    public static final boolean DEFAULT_MAKE_HIVE_TABLENAME_ALPHANUM = false;
    /**
     * Replacement text of two underscores, used together with the alphanumeric table-name flag
     * above it.
     */
    public static final String DEFAULT_HIVE_TABLE_REPLACE_STRING = "__";
    public static final boolean DEFAULT_IW_SECURITY_KERBEROS_ENABLED = false;
    public static final boolean DEFAULT_IW_SECURITY_IMPERSONATION_ENABLED = false;
    public static final boolean DEFAULT_IW_HIVE_SSL_ENABLED = false;
    public static final String DEFAULT_HIVE_CONN_STRING_DELIMITER = "?";

    // Ingestion Constants
    public static final String ZIW_UPDATED_TIMESTAMP = "ZIW_UPDATED_TIMESTAMP";

    public static final boolean DEFAULT_DT_DISABLE_CURRENT_CLASS_LOADER = true;
    public static final String DEFAULT_DT_EXTENSIONS_PATH_PREFIX = "hdfs://";
    public static final boolean DEFAULT_DT_DISABLE_CACHE_JOB = false;
    public static final boolean DEFAULT_DT_DISABLE_SAMPLE_JOB = false;
    public static final boolean DEFAULT_DT_TARGET_ROW_COUNT_ENABLED = true;
    public static final boolean DEFAULT_DT_TARGET_CHECKPOINT_ENABLED = true;
    public static final int DEFAULT_DT_BATCH_SPARK_COALESCE_PARTITIONS = -1;
    public static final boolean DEFAULT_DT_CUSTOM_UDFS_FORCE_COPY = false;
    public static final boolean DEFAULT_TARGET_SCHEMA_CREATE_PERMISSION = true;
    public static final boolean DEFAULT_DT_IMPALA_INCREMENTAL_STATS_ENABLED = true;
    public static final String DEFAULT_IW_LOG_BASE_PATH = "/opt/milerix/logs/";
    /**
     * Converted to milliseconds when the class loads: 300000 maximum wait, 1000 to acquire, 30000
     * between checks. The maximum is therefore ten 30-second intervals.
     */
    public static final long DEFAULT_RESOURCE_UPLOAD_MAX_LOCK_WAIT_TIME = TimeUnit.MINUTES.toMillis(5);
    public static final long DEFAULT_RESOURCE_UPLOAD_ACQUIRE_LOCK_WAIT_TIME = TimeUnit.SECONDS.toMillis(1);
    public static final long DEFAULT_RESOURCE_UPLOAD_LOCK_WAIT_TIME_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    public static final int DEFAULT_RESOURCE_UPLOAD_MAX_RETRIES = 2;
    public static final boolean DEFAULT_DT_DISABLE_UPLOAD_RESOURCE = false;
    /**
     * Like the log base path, this ends with '/', so a file name can be appended without a
     * separator.
     */
    public static final String DEFAULT_DT_LOCAL_TMP_DIR = "/tmp/dt/";

    /**
     * INGESTION_HISTORY_TABLE_PREFIX and HIVE_HISTORY_PREFIX hold the same "history_" value; a
     * table "orders" becomes "history_orders".
     */
    public static final String INGESTION_HISTORY_TABLE_PREFIX = "history_";
    public static final String INGESTION_CDC_TABLE_PREFIX = "cdc_";

    public static final String DEFAULT_SCHEDULER_HOST = "localhost";
    /**
     * Same host and port values as the notification service defaults.
     */
    public static final int DEFAULT_SCHEDULER_PORT = 3011;

    public static final long DEFAULT_METADATA_SYNC_INTERVAL = 30000L;
    /**
     * Implementation classes are named as strings, so renaming or moving those classes is not
     * caught at compile time.
     */
    public static final String NATIVE_METADATA_SERVICE_IMPLEMENTATION_CLASS = "io.milerix.metadata.service.impl.NativeMetadataService";
    public static final String REST_METADATA_SERVICE_IMPLEMENTATION_CLASS = "io.milerix.metadata.service.impl.RestMetadataService";
    public static final String FILE_STORE_METADATA_SERVICE_IMPLEMENTATION_CLASS = "io.milerix.awb.metadata.FileMetadataStore";
    /**
     * Points to the REST class and is itself a compile-time constant, so callers hold the copied
     * string rather than a link to the field above.
     */
    public static final String DEFAULT_METADATA_SERVICE_IMPLEMENTATION_CLASS = REST_METADATA_SERVICE_IMPLEMENTATION_CLASS;

    /**
     * Only the REST choice defaults to true, which matches
     * DEFAULT_METADATA_SERVICE_IMPLEMENTATION_CLASS.
     */
    public static final boolean DEFAULT_USE_REST_METADATA_SERVICE = true;
    public static final boolean DEFAULT_USE_FILE_STORE_METADATA_SERVICE = false;
    public static final boolean DEFAULT_USE_NATIVE_METADATA_SERVICE = false;

    public static final String DEFAULT_PYTHON_EXECUTABLE = "python";
    /**
     * Range written as "low:high", separated by the same colon as CHAR_SET_COLON; the tries count
     * is also a String, "10", not an int.
     */
    public static final String DEFAULT_SOCKET_RANGE = "25400:25500";
    public static final String DEFAULT_SOCKET_MAX_TRIES = "10";

    //Python scripts
    public static final String DT_PYTHON_SCRIPTS_DIR_NAME = "python_scripts";
    public static final String DT_API = "api";

    /**
     * Each value is its own field name in lower case, so these are key names, not principal or
     * keytab values.
     */
    public static final String IW_SECURITY_KERBEROS_DEFAULT_PRINCIPAL = "iw_security_kerberos_default_principal";
    public static final String IW_SECURITY_KERBEROS_DEFAULT_KEYTAB_FILE = "iw_security_kerberos_default_keytab_file";

    public static final String HIVE_HISTORY_PREFIX = "history_";

    public static final boolean DEFAULT_JOB_LOCAL_MODE = false;
    public static final int DEFAULT_DT_DB_CONNECT_SESSION_COUNT = 5;
    /**
     * Evaluated when the class loads as "SPARK", which makes loading this class initialise
     * BatchEngine as well.
     */
    public static final String DEFAULT_DT_SAMPLE_JOB_EXECUTION_ENGINE = BatchEngine.SPARK.name();
    public static final String DEFAULT_DT_SOURCE_TYPE_ORACLE_COMPARATOR_COLUMN = "ZIW_SCN";
    public static final String DEFAULT_DT_SOURCE_TYPE_SYBASE_IQ_COMPARATOR_COLUMN = "ZIW_OFFSET";
    /**
     * The DB2 and SQL Server columns equal the generic default on the last line of this group;
     * only Oracle and Sybase IQ differ.
     */
    public static final String DEFAULT_DT_SOURCE_TYPE_DB2_COMPARATOR_COLUMN = "ZIW_SOURCE_START_TIMESTAMP";
    public static final String DEFAULT_DT_SOURCE_TYPE_SQL_SERVER_COMPARATOR_COLUMN = "ZIW_SOURCE_START_TIMESTAMP";
    public static final String DEFAULT_DT_SOURCE_TYPE_COMPARATOR_COLUMN = "ZIW_SOURCE_START_TIMESTAMP";

    /**
     * 600000 ms is ten minutes and 30000 ms is thirty seconds, so the wait allows twenty state
     * checks.
     */
    public static final long DEFAULT_DT_INTERACTIVE_CLUSTER_START_MAX_WAIT_TIME = 600000;
    public static final long DEFAULT_DT_INTERACTIVE_CLUSTER_STATE_RETRY_INTERVAL = 30000;
    public static final int DT_DELTA_VACUUM_TABLE_RETENTION_HOURS = 24;
    /**
     * A scheme name with no "://", unlike HTTP_SCHEME and HTTPS_SCHEME.
     */
    public static final String DEFAULT_DT_S3_URI_SCHEME = "s3n";
    public static final String DEFAULT_DT_REDSHIFT_JDBC_DRIVER_TYPE = "redshift";
    /**
     * A package-style name, not a class name.
     */
    public static final String DEFAULT_DT_REDSHIFT_JDBC_DRIVER_NAME = "io.github.spark_redshift_community.spark.redshift";
    public static final boolean DEFAULT_DT_USE_S3_AUTH_ACCESS_KEY = true;
}
