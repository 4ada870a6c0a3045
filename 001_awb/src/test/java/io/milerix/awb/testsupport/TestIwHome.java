package io.milerix.awb.testsupport;

import com.mongodb.BasicDBObject;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfBuilder;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.impl.InteractivePipelineJobDriver;
import io.milerix.awb.exec.spark.schema.SparkSchemaHandler;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.pipeline.builder.InteractivePipelineBuilder;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.session.configs.dto.ExecutorConfigMapper;
import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.api.metaAPI.MetaDataTableName;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.Configuration;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.PropertyConfigurator;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.bson.types.ObjectId;

/**
 * The IW_HOME of the test JVM, made once: a temporary copy of the shipped iw_home/ (found from
 * the working directory, the repository root) with its iw_home/ paths pointed into the copy, so
 * the file store, workspace, warehouse and Derby metastore are temporary. The configuration is
 * loaded into the JobConf singleton and the metadata access factory as the program loads them,
 * with the executor configs the dispatcher hands to a Spark job, and the logging configuration
 * as a batch driver's start reads it, so a job's log goes to logs/job of the copy.
 */
public final class TestIwHome {

    /**
     * Null until init() first runs; afterwards the copy's root for the life of the JVM.
     */
    private static Path home;

    private TestIwHome() {
    }

    /**
     * synchronized, so concurrent first calls make only one copy.
     */
    public static synchronized JobConf init() {
        if (home == null) {
            try {
                home = Files.createTempDirectory("iw_home");
                Path conf = Files.createDirectories(home.resolve("conf"));
                // A relative path, so the working directory must be the repository root.
                // Files.list is not recursive, and each entry is read as a file.
                try (Stream<Path> files = Files.list(Paths.get("iw_home", "conf"))) {
                    for (Path file : files.collect(Collectors.toList())) {
                        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                        // Every iw_home/ and /tmp/awb/ in a file is pointed into the copy.
                        Files.write(conf.resolve(file.getFileName()), text.replace("iw_home/", home + "/").replace("/tmp/awb/", home + "/").getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The options of a batch driver's start (iw_home/conf/jvm.options), on the copy.
            System.setProperty("awb_log_folder", "job");
            System.setProperty("h2o.log4j.configuration", home.resolve("conf/log4j.properties").toString());
            PropertyConfigurator.configure(home.resolve("conf/log4j.properties").toString());
            System.setProperty("IW_HOME", home.toString());
            // Derby keeps its files under derby.system.home, so the metastore lives in the copy.
            System.setProperty("derby.system.home", home.toString());
            JobConf jobConf = new JobConfBuilder().withIWConf(IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath())).build();
            jobConf.setIWErrorConf(IOUtil.getPropertiesFromFile(AwbPathUtil.getIWErrorPropertiesPath()));
            jobConf.setMetadataServiceImplClass(AwbUtil.getMetadataServiceImpl());
            // The executor configs of the Spark engine, read from the copy's yaml.
            jobConf.setExecutorConfigs(new ExecutorConfigMapper().map(jobConf, AwbPathUtil.getExecutorConfigYamlFilePath(), BatchEngine.SPARK.name()));
            // Batch by default; newJobContext sets each context's own type.
            jobConf.setAwbJobType(JobType.AWB_BATCH.name());
            MetadataAccessFactory.getInstance(Util.toProperties(jobConf));
        }
        return JobConf.getInstance();
    }

    public static Path getHome() {
        init();
        return home;
    }

    /**
     * A context of a Spark job of the given type on the pipeline, with a new pipeline id.
     */
    public static JobContext newJobContext(JobType jobType, String jobId, String pipelineJson) {
        return newJobContext(jobType, jobId, new ObjectId().toHexString(), pipelineJson);
    }

    /**
     * These setters change the JobConf that init() returns, the same one on every call, so the
     * latest call's values replace earlier ones.
     */
    private static JobContext newJobContext(JobType jobType, String jobId, String pipelineId, String pipelineJson) {
        JobConf jobConf = init();
        jobConf.setJobId(jobId);
        jobConf.setPipelineId(pipelineId);
        jobConf.setPipelineName("pipeline_" + jobConf.getPipelineId());
        jobConf.setAwbJobType(jobType.name());
        jobConf.setExecutionEngine(BatchEngine.SPARK.name());
        jobConf.setPipelineModel(pipelineJson);
        // Reset to empty on each call, so parameters of an earlier job do not remain.
        jobConf.setPipelineParameters(Collections.emptyMap());
        return new JobContext(jobConf);
    }

    /**
     * The rows of a node of the pipeline as a VIEW_NODE_DATA request gives them (at most 100), by
     * output column name.
     */
    public static Map<String, List<String>> view(String pipeline, String nodeId) throws Exception {
        // A new pipeline id, so no node properties stored by earlier requests apply.
        return view(new ObjectId().toHexString(), pipeline, nodeId);
    }

    /**
     * The same, on the pipeline of the given id, whose node properties the earlier requests on it
     * stored.
     */
    public static Map<String, List<String>> view(String pipelineId, String pipeline, String nodeId) throws Exception {
        JobContext jobContext = interactiveContext(pipelineId, pipeline, nodeId);
        jobContext.setGetData(true);
        ExecutionResult result = new InteractivePipelineBuilder().buildPipeline(jobContext);
        // toMap fails when two output columns share a name, and when a data list is null.
        return result.getOutputEntities().values().stream()
                .collect(Collectors.toMap(ExecutionResult.EntityResponse::getName, ExecutionResult.EntityResponse::getData));
    }

    /**
     * What a REFRESH_SAMPLE_DATA request on the pipeline of the given id does.
     */
    public static void refreshSampleData(String pipelineId, String pipeline) throws Exception {
        JobContext jobContext = interactiveContext(pipelineId, pipeline, null);
        jobContext.setRefreshSampleData(true);
        new InteractivePipelineBuilder().buildPipeline(jobContext);
    }

    private static JobContext interactiveContext(String pipelineId, String pipeline, String nodeId) {
        JobContext jobContext = newJobContext(JobType.AWB_INTERACTIVE, "view-job", pipelineId, pipeline);
        jobContext.setViewNodeId(nodeId);
        // At most 100 rows, as a view request returns.
        jobContext.setRowLimit(100);
        // Prepared as the interactive driver prepares a context before building.
        new InteractivePipelineJobDriver().prepare(jobContext);
        return jobContext;
    }

    public static SparkSession spark() {
        return DFSparkSession.getInstance(new JobContext(init())).getSpark();
    }

    /**
     * Makes a Hive source table of the query's rows in the Spark catalog and in the file store;
     * returns its table id.
     */
    public static String addTable(String schemaName, String tableName, String query) {
        SparkSession spark = spark();
        // Backticks quote the names, and IF NOT EXISTS lets several tables share one schema.
        spark.sql(String.format("CREATE DATABASE IF NOT EXISTS `%s`", schemaName));
        Dataset<Row> rows = spark.sql(query);
        // Overwrite replaces a table of the same name. The records below are still inserted anew,
        // with a new id, on each call.
        rows.write().mode(SaveMode.Overwrite).saveAsTable(String.format("`%s`.`%s`", schemaName, tableName));
        MetaDataService store = MetadataAccessFactory.getInstance(Util.toProperties(init())).getMetaDataService();
        // A new source record for every table, even within one schema.
        String sourceId = store.insert("sources", new BasicDBObject("sourceSchemaName", schemaName).append("sourceSubType", "HIVE"));
        List<BasicDBObject> columns = SparkSchemaHandler.getColumnProperties(rows.schema()).stream()
                .map(column -> new BasicDBObject("name", column.getName()).append("type", column.getType()).append("sqlType", column.getSqlType()))
                .collect(Collectors.toList());
        // count() runs the query a second time.
        return store.insert(MetaDataTableName.TABLES.toString().toLowerCase(),
                new BasicDBObject(PipelineTableEntity.TABLE_TYPE_KEY, "source").append("source", sourceId).append("table", tableName)
                        .append(PipelineTableEntity.TABLE_CONFIGURATION_KEY, new BasicDBObject(Configuration.TABLE_CONFIG_TYPE_KEY, "HIVE")
                                .append(Configuration.SCHEMA_NAME_KEY, schemaName).append(Configuration.TABLE_NAME_KEY, tableName))
                        .append("columns", columns).append("rowCount", rows.count()));
    }
}
