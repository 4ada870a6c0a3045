/*
 * Builds path strings for the application: install locations under IW_HOME (config files, bin,
 * jars, manifest, Python API), pipeline workspace and sample locations under the JobConf workspace
 * base path, incremental storage under a target node's HDFS location, and Spark staging locations.
 * Most builders end with Util.addSeparatorIfNotExists, so callers can append child names directly.
 * Every IW_HOME-based path goes through getIWHome, which throws when IW_HOME is set neither way.
 * Other helpers add or strip the JobConf file-system prefix, decode %XX escapes, and alternate
 * batch output between two sub-directories.
 */
package io.milerix.awb.utils.config;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.utils.Util;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwbPathUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AwbPathUtil.class);

    /**
     * The environment variable wins over the system property. When both are absent an
     * AssertionError is thrown; it is an Error, so callers catching Exception will not swallow it.
     */
    public static String getIWHome() {
        String iwHome = System.getenv("IW_HOME");
        if (iwHome == null) {
            //if env is not set look for property - IW_HOME instead
            iwHome = System.getProperty("IW_HOME");
            if (iwHome == null) {
                throw new AssertionError("IW_HOME env variable should point to application home dir. Please set it in /etc/profile and login again.");
            }
        }
        return Util.addSeparatorIfNotExists(iwHome);
    }

    public static String getIWConfHome() {
        return Util.addSeparatorIfNotExists(Util.combinePath(getIWHome(), "conf"));
    }

    public static String getIWConfPropertiesPath() {
        return Util.combinePath(getIWConfHome(), "conf.properties");
    }

    public static String getIWErrorPropertiesPath() {
        return Util.combinePath(getIWConfHome(), "error.conf.properties");
    }

    public static String getIWBinPath() {
        return Util.combinePath(getIWHome(), "bin");
    }

    public static String getDTCommonsJarPath() {
        return Util.combinePath(getIWHome(), "lib/dt/jars/dt-commons.jar");
    }

    public static String getIWManifestFilePath() {
        return Util.combinePath(getIWHome(), "manifest.json");
    }

    public static String getExecutorConfigYamlFilePath() {
        return Util.combinePath(getIWConfHome(), "dt_executor_configs.yaml");
    }

    public static String getUDFsHDFSPath() {
        return Util.addSeparatorIfNotExists(JobConf.getInstance().getIWHDFSTempHome() + "/udfs");
    }

    /**
     * "pipeline/" is appended straight onto the workspace base, so that base is expected to end
     * with a separator; base /ws/, pipeline p1, node n2 gives /ws/pipeline/p1/n2/, and the
     * trailing separator lets the intermediate builders below append their sub-path directly.
     */
    private static String getPipelineNodeWorkspaceBasePath(String pipelineId, String nodeId) {
        StringBuilder sb = new StringBuilder();
        sb.append(JobConf.getInstance().getAwbWorkspaceBasePath()).append("pipeline/").append(pipelineId).append("/").append(nodeId);
        return Util.addSeparatorIfNotExists(sb.toString());
    }

    /**
     * With base /ws and table t1 this yields /ws/pipeline/hive_samples/t1/sample/.
     */
    public static String getInteractiveIntermediateHiveSampleBasePath(String tableId){
        StringBuilder sb = new StringBuilder();
        sb.append(JobConf.getInstance().getAwbWorkspaceBasePath()).append("/pipeline/hive_samples/").append(tableId)
                .append("/sample");
        return Util.addSeparatorIfNotExists(sb.toString());
    }

    public static String getInteractiveIntermediateBasePath(String pipelineId, String nodeId) {
        // For example /ws/pipeline/p1/n2/intermediate/interactive/.
        return Util.addSeparatorIfNotExists(getPipelineNodeWorkspaceBasePath(pipelineId, nodeId) + "intermediate/interactive");
    }


    public static String getBatchIntermediateBasePath(String pipelineId, String nodeId) {
        return Util.addSeparatorIfNotExists(getPipelineNodeWorkspaceBasePath(pipelineId, nodeId) + "intermediate/batch");
    }


    public static String getBatchModeStoragePath(String basePath, String subDir) {
        // A separator is ensured both between base and sub-directory and at the end: ("/data/out",
        // "full_0") gives /data/out/full_0/.
        return Util.addSeparatorIfNotExists(Util.addSeparatorIfNotExists(basePath) + subDir);
    }

    /**
     * Picks the batch sub-directory for the next write so that it differs from the current one:
     * null, empty or "full" give full_0, full_0 gives full_1, and full_1 gives full_0. The isEmpty
     * check comes first because switching on a null String would throw NullPointerException; any
     * other value throws RuntimeException.
     */
    public static String getFutureBatchModeSubDir(String currentSubDir) {
        String futureSubDir;
        if(StringUtils.isEmpty(currentSubDir)){
            futureSubDir = "full_0";
            return futureSubDir;
        }
        switch(currentSubDir) {
            case "full":
                futureSubDir = "full_0";
                break;
            case "full_0":
                futureSubDir = "full_1";
                break;
            case "full_1":
                futureSubDir = "full_0";
                break;
            default:
                throw new RuntimeException(String.format("currentSubDir %s has invalid values exiting!!", currentSubDir));
        }
        return futureSubDir;
    }

    public static String getIncrementalDeltaStoragePath(TargetNode targetNode) {
        // With HDFS location /t this yields /t/incremental/delta/; the merge path below differs
        // only in its last segment.
        return  Util.addSeparatorIfNotExists(String.format("%sincremental/delta", Util.addSeparatorIfNotExists(targetNode.getHdfsLocation())));
    }

    public static String getIncrementalMergeStoragePath(TargetNode targetNode) {
        return  Util.addSeparatorIfNotExists(String.format("%sincremental/merge", Util.addSeparatorIfNotExists(targetNode.getHdfsLocation())));
    }

    public static String getAnalyticsModelPath(String modelBasePath) {
        // The prefix is prepended without checking for an existing scheme, unlike
        // addFSPrefixToPath.
        final String analyticsModelPath = String.format("%s%s", JobConf.getInstance().getFileSystemPrefix(), modelBasePath);
        return Util.addSeparatorIfNotExists(analyticsModelPath);
    }

    public static String addFSPrefixToPath(String path){
        // A path that already carries a scheme is returned unchanged, so the prefix is never
        // doubled.
        if(Util.containsScheme(path)) {
            LOGGER.info("Already contains schema returning path " + path);
            return path;
        }
        final String pathWithPrefix = String.format("%s%s", JobConf.getInstance().getFileSystemPrefix(), path);
        LOGGER.info("Path after adding prefix is " + pathWithPrefix);
        return pathWithPrefix;
    }

    /**
     * Decodes %XX hex escapes into single characters, so "a%2Fb" becomes "a/b". A '%' without two
     * following characters, or one followed by text that does not parse as hex, is copied
     * unchanged and the scan continues at the next character.
     */
    public static String unescapePathName(String path) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '%' && i + 2 < path.length()) {
                int code = -1;
                try {
                    code = Integer.parseInt(path.substring(i + 1, i + 3), 16);
                } catch (Exception e) {
                    // not a hex escape, keep the character as it is
                }
                if (code >= 0) {
                    sb.append((char) code);
                    // Together with the loop increment this skips both hex digits.
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String getSourceTableSamplePath(String tableId) {
        String sampleLocation;
        // When getTableType is true, the sample sits under the table's own HDFS path; otherwise
        // the Hive sample workspace path is used.
        if(AwbMetastoreUtil.getTableType(tableId)) {
            sampleLocation = String.format("%s/sample/", AwbMetastoreUtil.loadTable(tableId).getHdfsPath());
        } else {
            sampleLocation = AwbPathUtil.getInteractiveIntermediateHiveSampleBasePath(tableId);
        }
        return sampleLocation;
    }

    public static String getH2OModelPath(String basePath, String modelName) {
        // A file path, so no trailing separator: ("/m", "rf") gives /m/model/rf.zip.
        final String modelPath = String.format("%smodel/%s.zip", Util.addSeparatorIfNotExists(basePath), modelName);
        return modelPath;
    }

    public static String convertHDFSToLocal(String path){
        // String.replace removes every occurrence of the prefix, not only a leading one.
        return path.replace(JobConf.getInstance().getFileSystemPrefix(), "");
    }

    /**
     * Return the path in the format that works with DBFS Fuse. Example - /dbfs${path}.
     *
     * @param path - The path which needs to be converted.
     * @return The modified path.
     */
    public static String convertLocalToDBFS(String path) {
        return String.format("/dbfs%s", path);
    }

    public static String getLocalPythonAPIHome(){
        return Util.combinePath(getIWHome(), "lib/dt/api/python/");
    }

    public static String getCurrentJobSparkStagingLocalPath(JobConf jobConf, String jobId) {
        return Util.combinePath(jobConf.getDTRemoteSparkLocalStagingDir(), jobId);
    }

    public static String getCurrentJobSparkStagingLocalFilesPath(JobConf jobConf, String jobId) {
        // Yields <staging dir>/<jobId>/files, built on the per-job path above.
        String currentJobSparkStagingLocalPath = AwbPathUtil.getCurrentJobSparkStagingLocalPath(jobConf, jobId);
        return Util.combinePath(currentJobSparkStagingLocalPath, "files");
    }

}
