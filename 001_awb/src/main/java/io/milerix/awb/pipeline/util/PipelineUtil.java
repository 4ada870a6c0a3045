/*
 * Converts pipeline JSON to and from the Pipeline model, builds a Dag of PipelineNode from the
 * model's node map and edge list, and appends TargetNode sinks to ancestor dags when a node's
 * output must end in a sink. It also builds Spark configuration from property files and key=value
 * override lists, picks a job dispatcher from the job context and execution environment, and
 * derives table names, log paths and remote job paths. Every method is static and keeps no state
 * besides the logger; shared settings come from the JobConf.getInstance() singleton. The sink,
 * counting and checksum helpers take a Dag<PipelineNode> such as the one convertToDag returns.
 */
package io.milerix.awb.pipeline.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfMapper;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.dag.impl.DagImpl;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.pipeline.api.BoundaryNode;
import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.nodes.DropTableNode;
import io.milerix.awb.pipeline.nodes.PipelineNodeDagWrapper;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.engine.MachineLearningEngine;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.pipeline.EndVertex;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.IOUtil;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.platform.common.core.EntityJobType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.spark.SparkConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does Pipeline Work
 * 1. parse json to POJO and vice versa
 * 2. Convert nodes mentioned in the json to pipeline model and injects target if required
 * 3. Util methods for pipeline model object
 * 4. Compose Dag from Model
 */
public class PipelineUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineUtil.class);

    public static Pipeline extractPipeline(String jsonString) throws IOException {
        return AwbUtil.parse(jsonString, Pipeline.class);
    }

    /**
     * Writes JSON from fields only: all accessor detection is switched off and then field
     * detection is set to any visibility, so getters are ignored and private fields are written;
     * null fields are left out and the output is indented.
     */
    public static String serializePipeline(Pipeline pipeline) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            return mapper.writeValueAsString(pipeline);
        } catch (JsonProcessingException e) {
            LOGGER.debug("Error serializing pipeline:\n{}", Throwables.getStackTraceAsString(e));
            // Throwables.propagate wraps the checked JsonProcessingException in a RuntimeException
            // and throws it, so the next line never runs; it exists only because Java requires
            // every path to return or throw.
            Throwables.propagate(e);
            throw new UnsupportedOperationException("Cannot reach!");
        }
    }

    /**
     * Converts provided pipeline to a DAG
     */
    public static Dag<PipelineNode> convertToDag(Pipeline pipeline) {
        // Edges are added first and unconnected nodes afterwards, so a node that appears in any
        // edge is placed once through addEdge and only the rest are added as disconnected.
        Dag<PipelineNode> pipelineDag = new DagImpl<>();

        for (Pipeline.PipelineEdge pipelineEdge : pipeline.getPipelineGraph()) {
            // Edge endpoints are keys into the pipeline's node map; an edge that names an unknown
            // id fails at once with a NullPointerException carrying that id.
            PipelineNode fromNode = pipeline.getNodes().get(pipelineEdge.getFrom());
            Preconditions.checkNotNull(fromNode, "Invalid 'from' node in edge : " + pipelineEdge.getFrom());
            PipelineNode toNode = pipeline.getNodes().get(pipelineEdge.getTo());
            Preconditions.checkNotNull(toNode, "Invalid 'to' node in edge : " + pipelineEdge.getTo());
            pipelineDag.addEdge(fromNode, toNode);
        }

        // Add all the disconnected nodes
        for (Map.Entry<String, PipelineNode> nodeEntry : pipeline.getNodes().entrySet()) {
            PipelineNode pipelineNode = nodeEntry.getValue();
            // Relies on PipelineNode equality as seen by the dag's node list: a node already
            // placed through an edge is skipped, so it is not added a second time.
            if (!pipelineDag.getAllNodes().contains(pipelineNode)) {
                pipelineDag.addDisconnectedNode(pipelineNode);
            }
        }

        return pipelineDag;
    }

    /**
     * Injects a sink node for the current node if it is not a sink already.
     *
     * @param ancestorsDag
     */
    public static EndVertex injectSinkIfRequired(
            PipelineNode currentNode, Dag<PipelineNode> ancestorsDag) {
        return injectSinkIfRequired(currentNode, ancestorsDag, null, null);
    }

    /**
     * Injects a sink node for the node unless it is already an end vertex that is not a boundary node.
     *
     * @param currNodeAncestorsDag
     */
    public static EndVertex injectSinkForBoundaryNodes(PipelineNode node, Dag<PipelineNode> currNodeAncestorsDag) {
        // Unlike injectSinkIfRequired, a BoundaryNode is never returned as is here; it always gets
        // a new TargetNode, while any other EndVertex is returned unchanged.
        if (node instanceof EndVertex && !(node instanceof BoundaryNode)) {
            return (EndVertex) node;
        }
        LOGGER.debug("Calling inject sink from injectSinkForBoundaryNodes");
        return injectSink(node, currNodeAncestorsDag, null, null);
    }

    public static EndVertex injectSinkIfRequired(
            PipelineNode currentNode, Dag<PipelineNode> currNodeAncestorsDag,
            String tableName, String tablePath) {
        // The boundary check must come before the SinkVertex check: a boundary node is cast to
        // SinkVertex below, so one that is also a sink gets its table details here rather than
        // being returned untouched, and one that is not a SinkVertex fails with a
        // ClassCastException.
        if (currentNode instanceof BoundaryNode) {
            // With a null tableName the boundary node keeps whatever boundary details it already
            // has; otherwise the workspace schema from JobConf is combined with the given name and
            // path.
            if (tableName != null)
                ((BoundaryNode) currentNode).setBoundaryDetails(JobConf.getInstance().getAWBWorkspaceSchema(),
                        tableName, tablePath);
            return (SinkVertex) currentNode;
        }
        // Sinks and load targets already end a branch, so no extra target is added; every other
        // node falls through to injectSink.
        if (currentNode instanceof SinkVertex || currentNode instanceof LoadTarget) {
            return (EndVertex) currentNode;
        }
        LOGGER.debug("Calling inject sink for node : {}", currentNode.getId());
        return injectSink(currentNode, currNodeAncestorsDag, tableName, tablePath);
    }

    public static SinkVertex injectSinkNoBoundaryCheckIfRequired(
            PipelineNode currentNode, Dag<PipelineNode> currNodeAncestorsDag,
            String tableName, String tablePath) {

        // Boundary nodes get no special handling here; any SinkVertex, boundary or not, is
        // returned unchanged.
        if (currentNode instanceof SinkVertex) {
            return (SinkVertex) currentNode;
        }
        LOGGER.debug("Calling inject sink from injectSinkNoBoundaryCheckIfRequired");
        return injectSink(currentNode, currNodeAncestorsDag, tableName, tablePath);
    }

    /**
     * Adds a sink for the 'currentNode'.
     * Note: sink is added after the single end node of 'currNodeAncestorsDag'.
     *
     * @param currentNode           node the sink node is created for
     * @param currNodeAncestorsDag  ancestorsDag of the 'currentNode'
     * @param tableName  Name of the table. Can be null
     *
     * @return target node
     */
    public static SinkVertex injectSink(
            PipelineNode currentNode, Dag<PipelineNode> currNodeAncestorsDag,
            String tableName, String tablePath) {
        //Get at the end nodes in the dag
        int numEndNodes = currNodeAncestorsDag.getEndNodes().size();
        // The new target is attached below the ancestor dag's only end node, so a dag with zero or
        // several end nodes throws IllegalStateException before anything is changed.
        Preconditions.checkState(numEndNodes == 1, "Cannot add sink to multiple end nodes, expected 1, actual " + numEndNodes);
        LOGGER.debug("Injecting sink for node : {}", currentNode.getId());
        // The target wraps currentNode, yet is linked after the ancestor dag's end node; the
        // caller's dag is changed in place. For example, ancestors A→B gain the edge B→Target and
        // Target becomes the single end node.
        TargetNode targetNode = new TargetNode(currentNode);
        if (tableName != null)
            targetNode.setTableDetails(JobConf.getInstance().getAWBWorkspaceSchema(), tableName, tablePath);
        currNodeAncestorsDag.addEdge(currNodeAncestorsDag.getEndNodes().get(0), targetNode);
        return targetNode;
    }

    public static int getNumSinkNodes(Dag<PipelineNode> pipelineDag) {
        // Counts only end nodes that are sinks or load targets; a dangling end node of any other
        // type is not counted, so a dag with ends Sink1 and a plain transform yields 1.
        return (int) pipelineDag.getEndNodes().stream()
                .filter(
                        i -> i instanceof SinkVertex || i instanceof LoadTarget
                ).count();
    }

    public static int getNumAnalyticNodes(Dag<PipelineNode> pipelineDag) {
        // Unlike getNumSinkNodes, this checks every node in the dag, not just the end nodes.
        return (int) pipelineDag.getAllNodes().stream()
                .filter(
                        i -> i instanceof AnalyticsNode
                ).count();
    }

    /**
     * Checks if the 'nodeDagWrapper' has only a single 'Drop table' node or
     * does it have a dag.
     *      If it is associated with pipeline node dag('loadCustomNode')
     *      then return false
     *      else return true
     *
     * @param nodeDagWrapper wrapping a drop node or pipeline node dag
     * @return true, if 'nodeDagWrapper' wraps a single drop node else false
     */
    public static boolean isIntermediateDropNodeDagWrapper(PipelineNodeDagWrapper nodeDagWrapper) {
        Preconditions.checkNotNull(nodeDagWrapper, "Dag node wrapper cannot be null");
        // A wrapper with no dag has nothing to drop, so it reports false rather than failing.
        Dag<PipelineNode> dropNodeDag = nodeDagWrapper.getPipelineNodeDag();
        if (dropNodeDag == null) {
            return false;
        }
        // All three conditions together mean the dag holds exactly one isolated node with no
        // edges; only then is that node's type checked, so a DropTableNode linked to anything else
        // still gives false.
        if (dropNodeDag.getAllNodes().size() == 1 &&
                dropNodeDag.getAllDisconnectedNodes().size() == 1 &&
                dropNodeDag.getNumEdges() == 0) {
            return (dropNodeDag.getAllNodes().get(0) instanceof DropTableNode);
        }
        return false;
    }

    /**
     * checksum of all nodes in the pipeline
     */
    public static Long getPipelineDagCheckSum(Dag<PipelineNode> pipelineDag) {
        // Node checksums are summed, so the result is independent of visit order and two pipelines
        // with the same node checksums in different arrangements give the same total; long
        // addition wraps silently on overflow.
        Long checksum = 0L;
        for (PipelineNode node : pipelineDag.getTopoSortedNodes()) {
            checksum += node.getChecksum();
        }
        return checksum;
    }

    public static BatchEngine getDefaultBatchEngine() {
        return BatchEngine.SPARK;
    }

    public static MachineLearningEngine getDefaultMLEngine(JobContext jobContext) {
        // The engine choice comes only from the JobConf singleton flag; H2O when it is set, Spark
        // otherwise.
        return JobConf.getInstance().useH2OasMLEngine() ? MachineLearningEngine.H2O : MachineLearningEngine.SPARK;
    }

    public static String getExtensionPath(String extensionId) {
        final String basePath = JobConf.getInstance().getUserExtensionsBasePath();
        // The extension directory is the configured user extensions base path joined with the
        // extension id; getExtensionFiles lists that directory.
        return Util.combinePath(basePath, extensionId);
    }

    public static List<String> getExtensionFiles(String extensionId) {
        final String extensionsBasePath = getExtensionPath(extensionId);
        return Util.getFileList(extensionsBasePath);
    }

    public static List<String> getHiveConfigOverwrite(JobContext jobContext, JobType jobType) {
        // Only AWB_BATCH uses the batch keys; every other job type, and a null type, gets the
        // interactive keys.
        if (jobType == JobType.AWB_BATCH)
            return JobConf.getInstance().getBatchHiveConfigKey();
        else
            return JobConf.getInstance().getInteractiveHiveConfigKey();
    }

    /**
     * Get configuration for pipeline job
     * Order of priority
     * 1. pipeline advance configuration
     * 2. sparkconf.properties file in conf folder
     */
    public static Properties getPipelineSparkConf(Properties pipelineAdvanceConf) {

        //First load configuration from default configuration file
        final String dfSparkConfigPath = JobConf.getInstance().getBatchSparkConfigPath();
        // Properties from the batch Spark config file form the base; override entries put in
        // afterwards replace file values on shared keys, so a file value spark.executor.memory=2g
        // and an override spark.executor.memory=4g end as 4g.
        Properties sparkConf = IOUtil.getPropertiesFromFile(dfSparkConfigPath);
        LOGGER.info("Default spark configurations : {} ", sparkConf);

        //get configuration from pipeline advance configuration
        Properties sparkConfigurationsToOverwrite = getSparkConfigurationsToOverwrite(pipelineAdvanceConf);
        if (sparkConfigurationsToOverwrite != null) {
            sparkConf.putAll(sparkConfigurationsToOverwrite);
        }

        LOGGER.info("Spark configurations from pipeline params {}", sparkConfigurationsToOverwrite);
        LOGGER.info("Final spark conf " + sparkConf);
        return sparkConf;
    }

    public static Properties getSparkConfigurationsToOverwrite(Properties pipelineAdvanceConf) {
        Properties sparkConf;
        // The override entries come from the JobConf batch Spark override list, not from the
        // passed properties; those properties only decide whether overrides apply, and null yields
        // null, which getPipelineSparkConf skips.
        if (pipelineAdvanceConf != null) {
            final List<String> sparkConfigs = JobConf.getInstance().getBatchSparkAppConfigOverwrite();
            sparkConf = getBatchSparkAppConfigOverwrite(sparkConfigs);
            return sparkConf;
        }
        return null;
    }

    public static JobDispatcherType getDispatcherJobType(JobContext jobContext) {
        // The configured dispatcher type is read first because the Databricks branch returns it
        // unchanged, ahead of every other rule.
        JobDispatcherType jobDispatcherType = JobDispatcherType.getJobDispatcherTypeFrom(jobContext.getJobConf().getJobDispatcherType());
        if (AwbUtil.getExecutionEnvironment() == ExecutionMode.Env.DATABRICKS) {
            return jobDispatcherType;
        }
        // Job type is upper-cased before the enum lookup here, so a lower-case configured value
        // still matches; interactive jobs always use the native dispatcher outside Databricks.
        if (JobType.valueOf(jobContext.getJobConf().getAwbJobType().toUpperCase()) == JobType.AWB_INTERACTIVE) {
            return JobDispatcherType.NATIVE_JOB;
        }
        // Dispatcher types other than NATIVE_JOB and SPARK are kept as configured; only those two
        // are settled by the Spark deploy mode below.
        if (jobDispatcherType != JobDispatcherType.NATIVE_JOB && jobDispatcherType != JobDispatcherType.SPARK) {
            return jobDispatcherType;
        }
        BatchEngine batchEngine = jobContext.getBatchEngine();
        if (batchEngine == BatchEngine.SPARK) {
            SparkConf sparkConf = getSparkConf(jobContext);
            // A missing deploy mode defaults to client; only cluster mode, compared without case,
            // selects the SPARK dispatcher, so Spark in client mode and any other batch engine end
            // on NATIVE_JOB.
            String deployMode = sparkConf.get("spark.submit.deployMode", BatchEngine.SparkDeployMode.CLIENT.name());
            if (deployMode != null && deployMode.equalsIgnoreCase(BatchEngine.SparkDeployMode.CLUSTER.name())) {
                return JobDispatcherType.SPARK;
            }
        }

        return JobDispatcherType.NATIVE_JOB;
    }

    public static SparkConf getSparkConf(JobContext jobContext) {
        if (jobContext == null) {
            LOGGER.error("Exception RequestContext is null");
            IWRunTimeException.propagate(new RuntimeException("RequestContext cannot be null"), "SPARK_INITIALIZER_ERROR");
        }
        SparkConf conf = new SparkConf();
        JobType jobType;

        if (jobContext != null && jobContext.getJobConf().getAwbJobType() != null) {
            // Unlike getDispatcherJobType, the job type string is not upper-cased here, so it must
            // match the enum constant exactly or valueOf throws IllegalArgumentException.
            jobType = JobType.valueOf(jobContext.getJobConf().getAwbJobType());
        } else {
            jobType = JobType.AWB_INTERACTIVE;
        }

        // Interactive jobs share one fixed app name; others format the prefix with the job id, so
        // job id 42 gives "DT--42".
        conf.setAppName(JobType.AWB_INTERACTIVE.equals(jobType) ? "DT_InteractiveApp" : String.format("%s-%s", "DT-", jobContext.getJobId()));
        String defaultPath;

        if (jobType == JobType.AWB_INTERACTIVE) {
            defaultPath = JobConf.getInstance().getInteractiveSparkConfigPath();
        } else {
            defaultPath = JobConf.getInstance().getBatchSparkConfigPath();
        }

        LOGGER.debug("loading config file {} jobtype {}", defaultPath, jobType);

        // File properties are set first, so for batch jobs the override list applied next replaces
        // any file value with the same key.
        loadPropertiesToConf(defaultPath, conf);

        if (JobType.AWB_BATCH.equals(jobType)) {
            try {
                final List<String> sparkConfigs = JobConf.getInstance().getBatchSparkAppConfigOverwrite();
                if (sparkConfigs != null) {
                    sparkConfigs.forEach(sparkConfig -> {
                        // A limit of 2 splits at the first '=' only, so "spark.a=x=y" sets key
                        // spark.a to "x=y"; an entry without '=' throws inside the lambda, and the
                        // catch below logs it and leaves the entries after it unapplied.
                        String[] keyValue = sparkConfig.split("=", 2);
                        LOGGER.debug("Runtime pipeline level parameters {} = {}", keyValue[0], keyValue[1]);
                        conf.set(keyValue[0], keyValue[1]);
                    });
                }
            } catch (Exception e) {
                LOGGER.error("Error loading runtime configs ", e);
            }
        }
        return conf;
    }

    private static Properties getBatchSparkAppConfigOverwrite(List<String> sparkConfigs) {
        Properties conf = new Properties();
        if (sparkConfigs != null) {
            sparkConfigs.forEach(sparkConfig -> {
                // Same key=value parsing as getSparkConf, but with no catch here, so an entry
                // without '=' makes the exception reach the caller.
                String[] keyValue = sparkConfig.split("=", 2);
                LOGGER.debug("Runtime pipeline level parameters {} = {}", keyValue[0], keyValue[1]);
                conf.put(keyValue[0], keyValue[1]);
            });
        }
        return conf;
    }

    private static void loadPropertiesToConf(String filePath, SparkConf conf) {
        Properties properties = IOUtil.getPropertiesFromFile(filePath);
        // A null result from the properties loader leaves the SparkConf unchanged instead of
        // failing.
        if (properties != null) {
            properties.stringPropertyNames().forEach(i -> {
                LOGGER.debug("Setting property {} value {}", i, properties.getProperty(i));
                conf.set(i, properties.getProperty(i));
            });
        }
    }

    public static String getDefaultStorageFormat() {
        // When Impala support is on, the configured default storage format is ignored and Parquet
        // is always used.
        if (JobConf.getInstance().isCDHImpalaSupportEnabled()) {
            return Constants.FileFormat.PARQUET.name();
        } else {
            return JobConf.getInstance().getDefaultStorageFormat();
        }
    }

    public static String getGlobalSampleTableName(String tableId) {
        return String.format("table_%s_sample", tableId);
    }

    public static String getBatchModeIntermediateTableName(String pipelineId, String nodeId) {
        // For example pipeline "p1" and node "n2" give pipeline_p1_n2_batch; the interactive
        // variant below ends in _int, so the two modes never share a table name.
        return String.format("pipeline_%s_%s_batch", pipelineId, nodeId);
    }

    public static String getInteractiveModeIntermediateTableName(String pipelineId, String nodeId) {
        return String.format("pipeline_%s_%s_int", pipelineId, nodeId);
    }

    public static String getJobDispatcherType(String buildJobType, String jobDispatcherType) {
        // valueOf throws IllegalArgumentException for a name that is not an EntityJobType;
        // pipeline metadata builds always get the native dispatcher's string value, other types
        // keep the given one.
        if (EntityJobType.valueOf(buildJobType) == EntityJobType.pipeline_metadata)
            return JobDispatcherType.NATIVE_JOB.value;
        else return jobDispatcherType;
    }

    public static String getDfInteractiveJobLogBasePath() {
        return Util.combinePath(JobConf.getInstance().getIWLogBasePath(), "dt");
    }

    public static String getJobLogBasePath() {
        return Util.combinePath(JobConf.getInstance().getIWLogBasePath(), "job");
    }

    public static String getEncodedJobConf(JobConf jobConf) {
        // JSON text is Base64-encoded; getJobConf below reverses the two steps in the opposite
        // order to rebuild the JobConf.
        String jobConfJson = Util.convertObjectToJson(jobConf);
        return Util.encodeBase64(jobConfJson);
    }

    public static JobConf getJobConf(String encodedJobConf) {
        String confJson = Util.decodeBase64(encodedJobConf);
        return new JobConfMapper().getJobConfFrom(confJson);
    }

    public static String getRemoteJobBasePath(JobConf jobConf, String jobId) {
        // Each job gets its own directory named job_<jobId> under the remote jobs base path; the
        // conf file and file store paths below are built inside it.
        return Util.combinePath(jobConf.getRemoteDTJobsBasePath(), String.format("%s_%s", "job", jobId));
    }

    public static String getRemoteJobConfFilePath(JobConf jobConf, String jobId) {
        return Util.combinePath(getRemoteJobBasePath(jobConf, jobId), "conf", "job_conf.txt");
    }

    public static String getFileStoreLocation(JobConf jobConf, String jobId) {
        return Util.combinePath(getRemoteJobBasePath(jobConf, jobId), "file_store");
    }

    public static Pipeline getPipelineModel(String pipelineJson) {
        // A null pipeline JSON gives a null model instead of a parse error; an unreadable one is
        // rethrown as an unchecked RuntimeException.
        if (pipelineJson == null) return null;
        try {
            return Util.parse(pipelineJson, Pipeline.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves all pipeline node references,
     * fails if any node reports errors
     */
    public static void resolvePipelineNodeReferences(JobContext jobContext, Dag<PipelineNode> pipelineDag) {
        Set<PipelineNode> erroneousNodes = Sets.newHashSet();
        try {
            // Nodes are resolved in topological order so each node resolves after the nodes it
            // depends on; the visitor returns true whatever a node's errors are, and failing nodes
            // are only collected.
            pipelineDag.visitInTopologicalOrder(node -> {
                node.resolveReferences(jobContext);
                Severity errorSeverity = node.getErrors().getSeverity();
                if (errorSeverity != Severity.NONE) {
                    erroneousNodes.add(node);
                }
                return true;
            });
            // All failing nodes are reported together in one exception instead of stopping at the
            // first, so one run shows every broken node.
            if (erroneousNodes.size() > 0) {
                throw new PipelineExecutionException(erroneousNodes);
            }
        } catch (PipelineExecutionException e) {
            e.printStackTrace();
            // Throwables.propagate rethrows the exception after its stack trace is printed,
            // wrapping it in a RuntimeException if it is a checked exception.
            Throwables.propagate(e);
        }
    }


    public static boolean isKerberosEnabled(JobConf jobConf) {
        // Kerberos is treated as disabled when the key is absent from the job configuration.
        return jobConf.getBoolean("iw_security_kerberos_enabled", false);
    }

    public static String getIWUserKerberosPrincipal(JobConf jobConf) {
        return jobConf.getString("iw_security_kerberos_default_principal");
    }

    public static String getIWUserKeytabFile(JobConf jobConf) {
        return jobConf.getString("iw_security_kerberos_default_keytab_file");
    }

    public static boolean getDefaultIsHiveCompatible() {
        // Hive compatibility defaults to false on Databricks and to true in every other execution
        // environment.
        return AwbUtil.getExecutionEnvironment() == ExecutionMode.Env.DATABRICKS ?
                false : true;
    }

    public static Map<String, String> getKeyValueConfigMap(List<String> KeyValueString) {
        Map<String, String> configs = new HashMap<>();
        try {
            // A null list gives an empty map; a malformed entry without '=' is logged and ends
            // parsing, leaving the map with only the entries before it, and a repeated key keeps
            // its last value.
            if (KeyValueString != null) {
                KeyValueString.forEach(keyValueString -> {
                    String[] keyValue = keyValueString.split("=", 2);
                    LOGGER.debug("Runtime pipeline level parameters {} = {}", keyValue[0], keyValue[1]);
                    configs.put(keyValue[0], keyValue[1]);
                });
            }
        } catch (Exception e) {
            LOGGER.error("Error loading runtime configs ", e);
        }
        return configs;
    }
}
