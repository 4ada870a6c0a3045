/*
 * Keeps the job-wide settings in one process-wide singleton and exposes each setting through a
 * typed getter, plus setters for values the job fills in at run time. The instance is created and
 * filled by getInstance(Map), which merges the given entries in; the no-argument getInstance only
 * returns it and throws until that has happened. Most getters read one key from the inherited
 * Configuration store, often passing a literal or Constants default, and convert it with
 * Boolean.valueOf, Integer.valueOf or Long.valueOf. Path getters build on one another: the remote
 * home is chosen by execution environment, and the conf and dt directories are derived from it.
 */
package io.milerix.awb.conf;

import com.google.common.collect.Lists;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.awb.Constants;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.session.configs.dto.ExecutorConfigs;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.dispatcher.job.JobDispatcherType;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every accessor goes through the inherited get, getString, getBoolean, getInt, getLong and put,
 * so a setter and its getter pair up only by sharing the exact key string.
 */
public class JobConf extends Configuration {

    /**
     * Private so that the only instance is the one getInstance(Map) creates.
     */
    private JobConf() {
    }

    /**
     * Shared by the whole process; assigned on the first getInstance(Map) call and never cleared
     * in this class, so later calls keep changing the same object.
     */
    private static JobConf jobConf;

    /**
     * Meant for code that runs after setup: it never creates the instance, so calling it before
     * any getInstance(Map) call throws a RuntimeException.
     */
    public static JobConf getInstance() {
        if (jobConf == null) {
            throw new RuntimeException("Job conf is not initialized.");
        }
        return jobConf;
    }

    /**
     * Synchronized so that two first callers cannot each create an instance. The first call
     * creates the object, and every call merges the given entries into it through putAll; a null
     * map only creates or returns the instance.
     */
    public static synchronized JobConf getInstance(Map<String,Object> configs) {
        if (jobConf == null) {
            jobConf = new JobConf();
        }
        if (configs != null) {
            jobConf.putAll(configs);
        }
        return jobConf;
    }

    public String getJobId() {
        return getString("job_id");
    }

    public void setJobId(String jobId) {
        put("job_id", jobId);
    }

    public String getJobUser() {
        return getString("job_user");
    }

    public void setJobUser(String jobUser) {
        put("job_user", jobUser);
    }

    public String getDelegationToken() {
        return getString("delegation_token");
    }

    public void setDelegationToken(String delegationToken) {
        put("delegation_token", delegationToken);
    }

    public String getEntityType() {
        return getString("entity_type");
    }

    public void setEntityType(String entityType) {
        put("entity_type", entityType);
    }

    public String getPipelineId() {
        return getString("pipeline_id");
    }

    public void setPipelineId(String pipelineId) {
        put("pipeline_id", pipelineId);
    }

    public String getEntityJobType() {
        return getString("pipeline_job_type");
    }

    public void setEntityJobType(String pipelineJobType) {
        put("pipeline_job_type", pipelineJobType);
    }

    public String getPipelineName() {
        return getString("pipeline_name");
    }

    public void setPipelineName(String pipelineName) {
        put("pipeline_name", pipelineName);
    }

    public String getPipelineModel() {
        return getString("pipeline_model");
    }

    public void setPipelineModel(String pipelineModel) {
        put("pipeline_model", pipelineModel);
    }

    public Map<String, String> getPipelineParameters() {
        // Unchecked cast: the stored object is returned typed as a Map of strings, so entries of
        // another type fail only where they are used, not here.
        return (Map<String, String>) get("pipeline_parameters");
    }

    public void setPipelineParameters(Map<String, String> pipelineParameters) {
        put("pipeline_parameters", pipelineParameters);
    }

    public String getAwbJobType() {
        return getString("awb_job_type");
    }

    public void setAwbJobType(String awbJobType) {
        put("awb_job_type", awbJobType);
    }

    public String getExecutionEngine() {
        return getString("execution_engine");
    }

    public void setExecutionEngine(String executionEngine) {
        put("execution_engine", executionEngine);
    }

    public String getMlEngine() {
        return getString("ml_engine");
    }

    public void setMlEngine(String mlEngine) {
        put("ml_engine", mlEngine);
    }

    public String getJobDispatcherType() {
        // Passes the DATABRICKS_JOB dispatcher type's value as the default, so an unset key still
        // names a dispatcher.
        return getString("job_dispatcher_type", JobDispatcherType.DATABRICKS_JOB.value);
    }

    public void setJobDispatcherType(String dispatcherJobType) {
        put("job_dispatcher_type", dispatcherJobType);
    }

    public Properties getIWErrorConf() {
        // The setter stores a Properties object, which is itself a Map, so this cast succeeds and
        // Util.toProperties turns it back into Properties; a plain Map loaded through
        // getInstance(Map) passes the cast too.
        return Util.toProperties((Map) get("iw_error_conf"));
    }

    public void setIWErrorConf(Properties sparkConf) {
        put("iw_error_conf", sparkConf);
    }

    public void setUseDatabricksJDBCSession(boolean value) {
        put("use_databricks_jdbc_session", value);
    }

    public boolean useDatabricksJDBCSession() {
        return getBoolean("use_databricks_jdbc_session", true);
    }

    public Properties getSparkConf() {
        // Same Map-to-Properties conversion as getIWErrorConf; setSparkMaster and
        // setSparkDeploymentMode write straight into the map stored under this key.
        return Util.toProperties((Map) get("spark_conf"));
    }

    public void setSparkConf(Properties sparkConf) {
        put("spark_conf", sparkConf);
    }

    public Properties getHiveConf() {
        // Unlike its neighbours, this getter casts directly to Properties, so the stored value
        // must be a Properties instance; a plain Map put in through getInstance(Map) fails here
        // with a ClassCastException.
        return (Properties) get("hive_conf");
    }

    public void setHiveConf(Properties hiveConf) {
        put("hive_conf", hiveConf);
    }

    public Properties getImpalaConf() {
        return Util.toProperties((Map) get("impala_conf"));
    }

    public void setImpalaConf(Properties impalaConf) {
        put("impala_conf", impalaConf);
    }

    public Properties getPipelineAdvanceConf() {
        return Util.toProperties((Map) get("pipeline_advance_conf"));
    }

    public void setPipelineAdvanceConf(Properties pipelineAdvanceConf) {
        put("pipeline_advance_conf", pipelineAdvanceConf);
    }

    public String getDatabricksHost() {
        return getString("databricks_host");
    }

    public void setDatabricksHost(String databricksHost) {
        put("databricks_host", databricksHost);
    }

    public String getDatabricksToken() {
        return getString("databricks_token");
    }

    public void setDatabricksToken(String databricksToken) {
        put("databricks_token", databricksToken);
    }

    public String getDatabricksJobClusterTemplate() {
        return getString("databricks_cluster_template");
    }

    public void setDatabricksJobClusterTemplate(String clusterTemplate) {
        put("databricks_cluster_template", clusterTemplate);
    }

    public String getHdfsIWHome() {
        String hdfsIWHome = getString("iw_hdfs_home");
        // There is no default: an unset key fails at once, and the message names the key to set.
        Util.checkNotNull(hdfsIWHome, String.format("HDFS IWHome can not be null. Please set config %s in IW conf.properties", "iw_hdfs_home"));
        // A value that already carries a scheme is returned exactly as configured, skipping the
        // trailing-separator step below.
        if (Util.containsScheme(hdfsIWHome)) {
            return hdfsIWHome;
        }
        // A bare path becomes the HDFS scheme name, a colon and the path; the separator is then
        // appended only if missing, so a value that already ends with one is not doubled.
        hdfsIWHome = FileSystemFactory.Scheme.HDFS.schemeName + ":" + hdfsIWHome;
        return Util.addSeparatorIfNotExists(hdfsIWHome);
    }

    public String getDatabricksIWHome() {
        // Mirrors getHdfsIWHome with the DBFS scheme and the databricks_iw_home key: null fails
        // the check, a value with a scheme is returned as is, and a bare path is prefixed and
        // given a trailing separator.
        String dbfsIWHome = getString("databricks_iw_home");
        Util.checkNotNull(dbfsIWHome, String.format("DBFS IWHome can not be null. Please set config %s in IW conf.properties", "databricks_iw_home"));
        if (Util.containsScheme(dbfsIWHome)) {
            return dbfsIWHome;
        }
        dbfsIWHome = FileSystemFactory.Scheme.DBFS.schemeName + ":" + dbfsIWHome;
        return Util.addSeparatorIfNotExists(dbfsIWHome);
    }

    public String getRemoteIWHome() {
        // Only the DATABRICKS environment value selects getDatabricksIWHome; every other
        // environment uses getHdfsIWHome, so each remote path below inherits this choice and that
        // getter's null check.
        if (AwbUtil.getExecutionEnvironment() == ExecutionMode.Env.DATABRICKS) {
            return getDatabricksIWHome();
        }
        return getHdfsIWHome();
    }

    public String getRemoteIWConfHome() {
        // Joined as a path, so the home works with or without its trailing separator.
        return Util.addSeparatorIfNotExists(Util.combinePath(getRemoteIWHome(), "conf"));
    }

    public String getRemoteDTHome() {
        // Root of the dt tree: the libs, files and jobs paths below are each combined onto it, so
        // all four move together when the remote home changes.
        return Util.combinePath(getRemoteIWHome(), "dt");
    }

    public String getRemoteDTLibsBasePath() {
        return Util.combinePath(getRemoteDTHome(), "libs");
    }

    public String getRemoteDTFilesBasePath() {
        return Util.combinePath(getRemoteDTHome(), "files");
    }

    public String getRemoteDTJobsBasePath() {
        return Util.combinePath(getRemoteDTHome(), "jobs");
    }

    public boolean readHistoryRecordsFromView() {
        return getBoolean("dt_read_history_records_from_cdc", true);
    }

    public String getBatchSparkConfigPath() {
        // The batch and interactive Spark config paths use different keys but the same default
        // file, so setting only one leaves the other at the default.
        return getString("dt_spark_configfile_batch", "/etc/spark2/conf/spark-defaults.conf");
    }

    public String getInteractiveSparkConfigPath() {
        return getString("dt_spark_configfile", "/etc/spark2/conf/spark-defaults.conf");
    }

    public String getJobDispatcherConfigPath() {
        // The default joins conf home and file name by plain concatenation with no separator
        // inserted, so it relies on AwbPathUtil.getIWConfHome ending with one; the livy and
        // template defaults below are built the same way.
        String defaultValue = AwbPathUtil.getIWConfHome() + "dispatcher.properties";
        return getString("dispatcher_configfile", defaultValue);
    }

    public String getLivyConfigPath() {
        String defaultValue = AwbPathUtil.getIWConfHome() + "livy.properties";
        return getString("dt_livy_configfile", defaultValue);
    }

    public String getDatabricksDfTemplatePath() {
        String defaultValue = AwbPathUtil.getIWConfHome() + "databricks_defaults.json";
        return getString("databricks_dt_template_path", defaultValue);
    }

    public String getDFBatchClassPath() {
        return getString("dt_libs_classpath");
    }

    public String getDTInteractiveClassPath() {
        return getString("dt_interactive_classpath");
    }

    public boolean useExistingLivySession() {
        // Boolean.valueOf returns false for null, so an unset key means false, and only a
        // case-insensitive "true" yields true.
        return Boolean.valueOf(getString("use_existing_livy_session"));
    }

    public String getUserExtensionsBasePath() {
        return getString("user_extensions_base_path");
    }

    public String getPythonExecutableBasePath() {
        return getString("python_custom_executable_path", "python");
    }

    public String getSocketPortRange() {
        // No parsing happens here; the range, 25400:25500 by default, is handed to the caller as
        // text.
        return getString("dt_socket_port_range", "25400:25500");
    }

    public int getSocketConnectionMaxTries() {
        // The default string "10" parses to 10; a non-numeric value such as "ten" makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(getString("dt_socket_max_tries", "10"));
    }

    public boolean shouldIncludeUniqueJars() {
        return Boolean.valueOf(getString("dt_classpath_include_unique_jars", "true"));
    }

    public String getSparkMaster() { return getSparkConf().getProperty("spark.master");}

    /**
     * Writes straight into the map stored under spark_conf rather than going through setSparkConf,
     * so that key must already hold a mutable Map when this is called.
     */
    public void setSparkMaster(String sparkMaster) { ((Map) get("spark_conf")).put("spark.master", sparkMaster); }

    public String getSparkDeploymentMode() { return getSparkConf().getProperty("spark.submit.deployMode");}

    public void setSparkDeploymentMode(String sparkDeploymentMode) { ((Map) get("spark_conf")).put("spark.submit.deployMode", sparkDeploymentMode); }

    public String getDfMainClassJarPath() {
        // Bin path and jar name are concatenated with no separator between them, so
        // AwbPathUtil.getIWBinPath must end with one; with no dt_commons_jar_name set, the name is
        // dt-commons.jar.
        String defaultJarName = "dt-commons.jar";
        return AwbPathUtil.getIWBinPath()
                + getString("dt_commons_jar_name", defaultJarName);
    }

    public String getAWBWorkspaceSchema() {
        return getString("dt_workspace_schema", "iw_dt_workspace");
    }

    public String getAwbWorkspaceBasePath() {
        // The default /iw/dt/workspace comes back with a trailing separator added; a configured
        // value that already ends with one is returned unchanged.
        return Util.addSeparatorIfNotExists(getString("dt_workspace_base_path", "/iw/dt/workspace"));
    }

    public boolean autoExclusionEnabled() {
        // The default is the string "true", and Boolean.valueOf accepts only a case-insensitive
        // "true", so any other configured value, including "yes" or "1", turns the feature off;
        // the other Boolean.valueOf getters below behave the same.
        return  Boolean.valueOf(getString("dt_auto_exclusion_enabled", String.valueOf(true)));
    }

    public boolean cutPointOptimizationEnabled() {
        return  Boolean.valueOf(getString("dt_cutpoint_optimization_enabled", String.valueOf(true)));
    }

    public int getInteractiveExecPoolSize() {
        // Numeric defaults come from Constants, are turned into strings and parsed back; a
        // configured value with spaces or outside the int range makes Integer.valueOf throw
        // NumberFormatException.
        return  Integer.valueOf(getString("dt_interactive_exec_pool_size", String.valueOf(Constants.DEFAULT_DT_INTERACTIVE_EXEC_POOL_SIZE)));
    }

    public String getSCD2Granularity() {
        return  getString("dt_scd2_granularity", "SECOND");
    }

    public long getInteractiveTableMaximumSize() {
        // Parsed as a long, so sizes beyond the int range are accepted.
        return  Long.valueOf(getString("dt_interactive_table_maximum_size", String.valueOf(Constants.DEFAULT_DT_INT_TABLE_MAX_SIZE)));
    }

    public int getBatchExecPoolSize() {
        return  Integer.valueOf(getString("dt_batch_exec_pool_size", String.valueOf(Constants.DEFAULT_DT_BATCH_EXEC_POOL_SIZE)));
    }

    public int getMergeExecPoolSize() {
        return  Integer.valueOf(getString("dt_merge_exec_pool_size", String.valueOf(Constants.DEFAULT_DT_MERGE_EXEC_POOL_SIZE)));
    }

    public int getNumSamplingThreads() {
        return  Integer.valueOf(getString("dt_sampling_num_threads", String.valueOf(Constants.DEFAULT_DT_SAMPLING_NUM_THREADS)));
    }

    public boolean sharedConnectionEnabled() {
        return  Boolean.valueOf(getString("dt_shared_connection_enabled", String.valueOf(true)));
    }

    public Long getSharedConnectionTimeoutMs() {
        return  Long.valueOf(getString("dt_shared_connection_timeout_ms", String.valueOf(Constants.DEFAULT_DT_SHARED_CONNECTION_TIMEOUT_MS)));
    }

    public boolean failOnNullOrEmptyPartitionValue() {
        return  Boolean.valueOf(getString("dt_fail_on_null_or_empty_partition_value", String.valueOf(false)));
    }

    public String getUDFsDirPath() {
        String udfsDirPath = getString("iw_udfs_dir");
        // No default: an unset key stops the caller through Util.checkNotNull with a message
        // naming the key.
        Util.checkNotNull(udfsDirPath, "Missing iw_udfs_dir config!");
        return udfsDirPath;
    }

    public String getFileSystemPrefix() {
        return getString("iw_hdfs_prefix", "hdfs://");
    }

    public boolean hiveAnalyzeWorks() {
        return  Boolean.valueOf(getString("dt_hive_analyze_works", String.valueOf(true)));
    }

    public boolean mlPredictionLabelAutoCastEnabled() {
        return  Boolean.valueOf(getString("dt_label_auto_cast_enabled", String.valueOf(true)));
    }

    public String mlPredictionLabelCastType() {
        return getString("dt_label_cast_type", "double");
    }

    public String getDefaultStorageFormat() {
        String storageFormat = getString("storage_format", Constants.FileFormat.ORC.name());
        // The configured name is upper-cased and resolved through Enum.valueOf, so "orc" becomes
        // "ORC", resolves to FileFormat.ORC and returns "ORC"; a name with no matching constant
        // throws IllegalArgumentException.
        return Constants.FileFormat.valueOf(storageFormat.toUpperCase()).name();
    }

    public long getHiveLoggingFrequencyMs() {
        return  Long.valueOf(getString("dt_hive_logging_freq_ms", String.valueOf(Constants.DEFAULT_DT_HIVE_LOGGING_FREQ_MS)));
    }

    //Enable clean up of HDFS files created in target location
    public boolean getTargetHDFSLocationCleanup() {
        return  getBoolean("dt_target_hdfs_cleanup", false);
    }

    public boolean isComputeStatsEnabled() {
        return  Boolean.valueOf(getString("dt_compute_stats_enabled", String.valueOf(true)));
    }

    public boolean isRandomSamplingEnabled() {
        return  Boolean.valueOf(getString("random_sampling_enabled", String.valueOf(true)));
    }

    public int sparkMergeFileCount(){
        return Integer.valueOf(getString("dt_spark_merge_file_num", String.valueOf(Constants.DEFAULT_DT_SPARK_MERGE_FILE_NUM)));
    }

    public int getValidationProgressPercent() {
        return Integer.valueOf(getString("dt_validation_progress_percent", String.valueOf(Constants.DEFAULT_DT_VALIDATION_PROGRESS_PERCENT)));
    }

    public int getSchemaSyncProgressPercent() {
        return Integer.valueOf(getString("dt_schemasync_progress_percent", String.valueOf(Constants.DEFAULT_DT_SCHEMASYNC_PROGRESS_PERCENT)));
    }

    public boolean isCurrentClassLoaderDisabled() {
        // Defaults to true, unlike the dt_disable_cache_job, dt_disable_sample_job and
        // dt_disable_upload_resource keys, which all default to false.
        return getBoolean("dt_disable_current_loader", true);
    }

    public String getPipelineExtensionPrefix() {
        return getString("iw_dt_ext_prefix", "hdfs://");
    }

    public Boolean isCacheJobDisabled() {
        return getBoolean("dt_disable_cache_job", false);
    }

    public Boolean isSampleJobDisabled() {
        return getBoolean("dt_disable_sample_job", false);
    }

    public boolean pipelineTargetRowCountEnabled() {
        return getBoolean("dt_target_rowcount_enabled", true);
    }

    public boolean isTargetCheckpointEnabled() {
        return getBoolean("dt_target_checkpoints_enabled", true);
    }

    public Integer getSparkCoalescePartitions() {
        return getInt("dt_batch_spark_coalesce_partitions", Constants.DEFAULT_DT_BATCH_SPARK_COALESCE_PARTITIONS);
    }

    public Boolean shouldCopyCustomUDFS() {
        return getBoolean("dt_custom_udfs_force_copy", false);
    }

    public Boolean canCreateTargetSchema(){
        return getBoolean("target_schema_permission", true);
    }

    public List<String> getInteractiveHiveConfigKey() {
        // Each list getter returns a new list from getConfigValues, never null and empty when the
        // key is unset.
        return getConfigValues("dt_interactive_hive_settings");

    }

    public List<String> getBatchHiveConfigKey() {
        return getConfigValues("dt_batch_hive_settings");
    }

    public List<String> getBatchSparkAppConfigKey() {
        return getConfigValues("dt_batch_sparkapp_settings");
    }

    public List<String> getBatchSparkAppConfigOverwrite() {
        // Reads the same dt_batch_sparkapp_settings key as getBatchSparkAppConfigKey, so both
        // return equal lists.
        return getConfigValues("dt_batch_sparkapp_settings");
    }

    public List<String> getBatchSparkConfigKey() {
        return getConfigValues("dt_batch_spark_settings");
    }

    public List<String> resetWatermarks() {
        return getConfigValues("dt_source_watermark_reset");
    }

    public List<String> getLogLevelOverwrite() {
        return getConfigValues("dt_overwrite_log_level");
    }

    public Boolean isDynamicHiveUDFLoadEnabled() {
        return getBoolean("dt_dynamic_hive_udf_enabled", true);
    }

    public Boolean validateRowcount() {
        // Shares the dt_target_rowcount_enabled key and its default with
        // pipelineTargetRowCountEnabled, but returns a boxed Boolean.
        return getBoolean("dt_target_rowcount_enabled", true);
    }

    public Boolean deleteBlobsFromAzure() {
        return getBoolean("dt_azure_dw_blob_delete_enabled", true);
    }

    public Boolean deleteS3Files() {
        return getBoolean("dt_s3_files_delete_enabled", true);
    }

    public Boolean mergeOnCluster() { return getBoolean("dt_merge_on_cluster", false);}

    public String getS3UriScheme() {
        // Returns only the scheme name, s3n by default, with no colon or slashes attached.
        return getString("dt_s3_uri_scheme", "s3n");
    }

    public boolean useH2OasMLEngine(){
        return getBoolean("dt_use_h2o_ml_engine", false);
    }
    public boolean useHiveUnionAll() {
        return getBoolean("dt_use_hive_union_all", false);
    }
    public boolean isCDHImpalaSupportEnabled() {
        return getBoolean("cdh_impala_support", false);
    }

    public boolean isImpalaIncrementalStatsEnabled() {
        return getBoolean("dt_impala_incremental_stats_enabled", true);
    }

    public String getImpalaURL() {
        return String.format("impala://%s:%s", getImpalaHost(), getImpalaPort());
    }

    public String getImpalaHost() {
        return  getString("impalaHost", "localhost");
    }

    public Integer getImpalaPort() {
        return getInt("impalaPort", Constants.DEFAULT_IMPALA_PORT);
    }

    public String getImpalaJDBCDriver() {
        return getString("impalaJDBCDriver", "com.cloudera.impala.jdbc41.Driver");
    }

    public String getImpalaUser() {
        return getString("impalaUser");
    }

    public String getImpalaUserPassword() {
        return getString("impalaUserPassword");
    }

    public String getImpalaConnectionVariables() {
        return getString("impalaConfigurationVariables");
    }

    private List<String> getConfigValues(String ConfigKey) {
        // Splits the value on semicolons and drops empty pieces: "a;;b;" splits into a, an empty
        // string and b, because String.split already discards the trailing empty piece, and the
        // filter removes the empty one, giving [a, b]. Entries are not trimmed, so " a" keeps its
        // leading space.
        List<String> configValues = Lists.newArrayList();
        try {
            if (getString(ConfigKey) != null) {
                String configValue = getString(ConfigKey);
                if (configValue != null && !configValue.isEmpty())
                    configValues.addAll(Lists.newArrayList(configValue.split(";"))
                            .stream()
                            .filter(s -> !s.isEmpty())
                            .collect(Collectors.toList()));
            }
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so callers always get a list, which may be
            // empty.
            e.printStackTrace();
        }
        return configValues;
    }

    public String getNotificationServiceHost() {
        // Reads platform_host, the same key as getSchedulerHost, so the notification service and
        // the scheduler share one host setting.
        return getString("platform_host", "localhost");
    }

    public int getNotificationServicePort() {
        // Shares platform_port with getSchedulerPort; only the default constant differs, so
        // setting the key changes both ports.
        return getInt("platform_port", Constants.DEFAULT_NOTIFICATION_SERVICE_PORT);
    }

    public String getIWUIHost() {
        return getString("ui_url");
    }

    public int getIWUIPort() {
        return getInt("ui_port", Constants.DEFAULT_IW_UI_PORT);
    }

    public String getMetaDBIp() {
        return getString("metadbip", "localhost");
    }

    public boolean getMeteorHttpsEnabled() {
        return getBoolean("meteor_https_enabled", false);
    }

    public int getMeteorHttpsPort() {
        return getInt("meteor_https_port", Constants.DEFAULT_METEOR_HTTPS_PORT);
    }

    public String getIWHDFSTempHome() {
        return getString("iw_hdfs_temp_home");
    }

    public void setIWHDFSUdfHome(String iwhdfsUdfHome) {
        this.put("iw_hdfs_udfs_path", iwhdfsUdfHome);
    }

    public String getIWHDFSUdfHome() {
        return getString("iw_hdfs_udfs_path");
    }

    public boolean isIWSecuritySentryEnabled() {
        return getBoolean("iw_security_sentry_enabled", false);
    }

    public boolean isIWSecurityRangerEnabled() {
        return getBoolean("iw_security_ranger_enabled", false);
    }

    public String getGovernorIp() {
        return getString("governor_ip");
    }

    public int getGovernorPort() {
        // No default: Integer.valueOf(null) throws NumberFormatException, so governor_port must be
        // set before this is called.
        return Integer.valueOf(getString("governor_port"));
    }

    public int getGovernorRequestTimeoutSec() {
        return getInt("governor_request_timeout_sec", Constants.DEFAULT_GOVERNOR_REQUEST_TIMEOUT_SEC);
    }

    public boolean makeHiveTableNameAplhaNumeric() {
        return getBoolean("make_hive_tablename_alphanum", false);
    }

    public String getHiveTableNameNonAlphaNumCharsReplacementString() {
        return getString("hive_table_replace_string", "__");
    }

    public String getHiveMetaStoreUri() {
        return getString("HIVE_METASTORE_URI");
    }

    public boolean isIWSecurityKerberosEnabled() {
        return getBoolean("iw_security_kerberos_enabled", false);
    }
    public String getDefaultKerberosPrincipal() {
        return getString("iw_security_kerberos_default_principal");
    }

    public String getHiveKerberosPrincipal() {
        return getString("iw_security_kerberos_hiveserver_principal");
    }

    public String getUSerKerberosKeytabFile() {
        return getString("iw_security_kerberos_default_keytab_file");
    }

    public boolean isImpersonationEnabled() {
        return getBoolean("iw_security_impersonate", false);
    }

    public String getHiveHost() {
        return  getString("hive");
    }

    public String getHiveUser(){
        return getString("hiveUser");
    }
    public String getHiveUserPassword(){
        return getString("hiveUserPassword");
    }
    public String getHiveJDBCDriver(){
        return getString("hiveJDBCDriver");
    }
    public String getHiveDB(){
        return getString("hiveDB");
    }
    public String getHiveConfigurationVariables(){
        return getString("hiveConfigurationVariables");
    }
    public String getHiveConnectionExtraProperties() {
        return getString("hiveConnectionExtraProperties");
    }

    public boolean isHiveSSLEnabled() {
        return getBoolean("iw_hive_ssl_enabled", false);
    }

    public String getHiveSSLTrustStorePath() {
        return getString("iw_hive_ssl_truststore_path");
    }

    public String getHiveSSLTrustStorePassword() {
        return getString("iw_hive_ssl_truststore_passwd");
    }
    public String getHiveConnectionStringDelimiter() {
        return getString("hive_conn_string_delimiter", "?");
    }

    public String getDTServerHost() {
        return getString("DT_HOST");
    }

    public int getDTServerPort() {
        // Integer.parseInt yields a primitive directly; an unset or non-numeric DT_PORT throws
        // NumberFormatException, as with getGovernorPort.
        return Integer.parseInt(getString("DT_PORT"));
    }

    public String getIWLogBasePath() {
        return getString("iw_logs_base_dir", "/opt/milerix/logs/");
    }

    public String getSchedulerHost() {
        return getString("platform_host", "localhost");
    }

    public int getSchedulerPort() {
        return getInt("platform_port", Constants.DEFAULT_SCHEDULER_PORT);
    }

    public String getDatabricksJDBCUrl() {
        return getString("databricks_jdbc_url");
    }

    public long getResourceUploadMaxLockWaitTime() {
        return getLong("resource_upload_max_lock_wait_time", Constants.DEFAULT_RESOURCE_UPLOAD_MAX_LOCK_WAIT_TIME);
    }

    public long getResourceUploadAcquireLockWaitTime() {
        return getLong("resource_upload_acquire_lock_wait_time", Constants.DEFAULT_RESOURCE_UPLOAD_ACQUIRE_LOCK_WAIT_TIME);
    }

    public long getResourceUploadLockWaitTimeInterval() {
        return getLong("resource_upload_lock_wait_time_interval", Constants.DEFAULT_RESOURCE_UPLOAD_LOCK_WAIT_TIME_INTERVAL);
    }

    public int getResourceUploadMaxRetries() {
        return getInt("resource_upload_max_retries", Constants.DEFAULT_RESOURCE_UPLOAD_MAX_RETRIES);
    }

    public long getMetadataSyncInterval() {
        return getLong("meta_data_sync_interval", Constants.DEFAULT_METADATA_SYNC_INTERVAL);
    }

    public boolean disableUploadResources() {
        return getBoolean("dt_disable_upload_resource", false);
    }

   public boolean useRestMetadataService() {
        // The REST, file-store and native metadata flags each read their own key and are evaluated
        // independently; only the REST one defaults to true.
        return getBoolean("use_rest_metadata_service", true);
   }

    public boolean useFileStoreMetadataService() {
        return getBoolean("use_file_store_metadata_service", false);
    }

    public boolean useNativeMetadataService() {
        return getBoolean("use_native_metadata_service", false);
    }

    public void setMetadataServiceImplClass(String implClass) {
        this.put("metadata_service_implementation_class", implClass);
    }

    public String getMetadataServiceImplClass() {
        // The default names the REST implementation class; a value stored by
        // setMetadataServiceImplClass replaces it for later reads.
        return getString("metadata_service_implementation_class", "io.milerix.metadata.service.impl.RestMetadataService");
    }

    public Boolean getJobLocalMode() {
        return getBoolean("dt_job_local_mode", false);
    }

    public void setUserExtensionsBasePath(String baseExtensionPath) {
        this.put("user_extensions_base_path", baseExtensionPath);
    }

    public String getExecutionMode() {
        // Returns the environment as text, the DATABRICKS constant's name by default, rather than
        // an ExecutionMode.Env value.
        return getString("dt_execution_mode", ExecutionMode.Env.DATABRICKS.name());
    }

    public void setDBConnectSessionCount(int sessionCount) {
        this.put("dt_db_connect_session_count", sessionCount);
    }

    public int getDBConnectSessionCount() {
        return getInt("dt_db_connect_session_count", Constants.DEFAULT_DT_DB_CONNECT_SESSION_COUNT);
    }

    public void setExecutorConfigs(ExecutorConfigs executorConfigs) {
        this.put("dt_executor_configs", executorConfigs);
    }

    public ExecutorConfigs getExecutorConfigs() {
        // The stored object is cast back as is, so it must have been put as an ExecutorConfigs;
        // the Set getters below cast the same way without checking element types.
        return (ExecutorConfigs) get("dt_executor_configs");
    }

    public void setPipelineJavaExtensions(Set<String> extensions) {
        this.put("dt_pipeline_java_extensions", extensions);
    }

    public Set<String> getPipelineJavaExtensions() {
        return (Set<String>) get("dt_pipeline_java_extensions");
    }

    public void setPipelinePythonExtensions(Set<String> extensions) {
        this.put("dt_pipeline_python_extensions", extensions);
    }


    public Set<String> getPipelinePythonExtensions() {
        return (Set<String>) get("dt_pipeline_python_extensions");
    }

    public void setSampleJobExecutionEngine(String executionEngine) {
        this.put("dt_sample_job_execution_engine", executionEngine);
    }


    public String getSampleJobExecutionEngine() {
        return getString("dt_sample_job_execution_engine", Constants.DEFAULT_DT_SAMPLE_JOB_EXECUTION_ENGINE);
    }

    public String getDTLocalTempDir() {
        // The default /tmp/dt/ already ends with a separator, but a configured value is returned
        // unchanged, with none added.
        return getString("dt_local_temp_dir", "/tmp/dt/");
    }

    public String getDTRemoteSparkLocalStagingDir() {
        return getString("dt_remote_spark_local_staging_dir");
    }

    public void setDTRemoteSparkLocalStagingDir(String dtRemoteSparkStagingDir) {
        this.put("dt_remote_spark_local_staging_dir", dtRemoteSparkStagingDir);
    }

    public String getOracleSourceTypeComparatorColumn() {
        // Each source type reads its own key; three of the five comparator defaults, including the
        // one from getDefaultSourceTypeComparatorColumn, name the same column.
        return getString("dt_source_type_oracle_comparator_column", "ZIW_SCN");
    }

    public String getSybaseIqSourceTypeComparatorColumn() {
        return getString("dt_source_type_sybase_iq_comparator_column", "ZIW_OFFSET");
    }

    public String getDB2SourceTypeComparatorColumn() {
        return getString("dt_source_type_db2_comparator_column", "ZIW_SOURCE_START_TIMESTAMP");
    }
    public String getSqlServerSourceTypeComparatorColumn() {
        return getString("dt_source_type_sql_server_comparator_column", "ZIW_SOURCE_START_TIMESTAMP");
    }

    public String getDefaultSourceTypeComparatorColumn() {
        return getString("dt_default_source_type_comparator_column", "ZIW_SOURCE_START_TIMESTAMP");
    }

    public String getDTSparkExcludedJars() {
        return getString("dt_spark_excluded_jars");
    }

    public String getDTSparkExcludedFiles() {
        return getString("dt_spark_excluded_files");
    }


    public String getDTUdfMatchingRegex() {
        return getString("dt_udf_matching_regex");
    }

    public boolean isSchemaSyncEnabled() {
        return getBoolean("dt_schema_sync_enabled", true);
    }

    public long getDTInteractiveClusterStartMaxWaitTime() {
        // The maximum wait and the retry interval are separate keys, both read as longs with
        // Constants defaults, so either can change without the other.
        return getLong("dt_interactive_cluster_start_max_wait_time", Constants.DEFAULT_DT_INTERACTIVE_CLUSTER_START_MAX_WAIT_TIME);
    }

    public long getDTInteractiveClusterStateRetryInterval() {
        return getLong("dt_interactive_cluster_state_retry_interval", Constants.DEFAULT_DT_INTERACTIVE_CLUSTER_STATE_RETRY_INTERVAL);
    }
    public int getDTDeltaVacuumTableRetentionHours() {
        return getInt("dt_delta_vacuum_table_retention_hours", Constants.DT_DELTA_VACUUM_TABLE_RETENTION_HOURS);
    }

    public String getRedshiftJDBCDriverType() {
        return getString("dt_redshift_jdbc_driver_type", "redshift");
    }

    public String getRedshiftJDBCDriverName() {
        return getString("dt_redshift_jdbc_driver_name", "io.github.spark_redshift_community.spark.redshift");
    }

    public List<String> getSparkRedshiftExtraOptions() {
        // The extra options arrive as one semicolon-separated setting and are split into entries
        // by getConfigValues, like the Hive and Spark setting lists.
        return getConfigValues("dt_spark_redshift_extra_options");
    }

    public List<String> getSparkSnowflakeExtraOptions() {
        return getConfigValues("dt_spark_snowflake_extra_options");
    }

    public boolean useS3AuthAccessKey() {
        // Defaults to true; the two getters after it return the stored key strings as is, with no
        // decoding in this class.
        return getBoolean("dt_use_s3_auth_access_key", true);
    }

    public String getS3AccessKey() {
        return getString("dt_s3_access_key");
    }

    public String getS3EncryptedSecretAccessKey() {
        return getString("dt_s3_secret_access_key");
    }
}
