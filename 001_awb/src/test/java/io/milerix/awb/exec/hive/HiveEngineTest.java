/*
 * Integration tests that build small pipelines, written as JSON strings by the helpers at the
 * bottom, and run them on the Hive engine. Target tables are checked through the shared Spark
 * session and load metrics through the metadata store. startServer must run first: it puts the
 * server's address into the job configuration and registers the customers table that the pivot and
 * filter tests read. Each build saves a job entity, points the configuration at the Hive engine,
 * then runs driver preparation, metadata import and pipeline building in that order. stopServer
 * switches the engine back to Spark.
 */
package io.milerix.awb.exec.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.impl.BatchPipelineJobDriver;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.pipeline.builder.BatchPipelineBuilder;
import io.milerix.awb.pipeline.builder.MetadataImportBuilder;
import io.milerix.awb.pipeline.builder.preview.PreviewSqlBuilder;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.testsupport.TestIwHome;
import io.milerix.awb.utils.Util;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs pipelines on the Hive engine against Spark's Thrift server (HiveServer2), started on a free
 * loopback port over the test JVM's Spark session, so that both see the same catalog.
 */
class HiveEngineTest {

    /**
     * Mapping templates that column() fills through String.format. PORT reads a source's port and
     * has no placeholder. LINK points at a parent node's output column. INPUT points at the node's
     * own input column. PROPERTY points at a derivation in the node's properties.
     */
    private static final String PORT = "{\"reference_type\": \"PORT\", \"reference_port_id\": \"P0\"}";
    private static final String LINK = "{\"reference_type\": \"PORT\", \"reference_id\": \"%s\", \"reference_port_id\": \"P0\"}";
    private static final String INPUT = "{\"reference_type\": \"INPUT\", \"reference_id\": \"%s\"}";
    private static final String PROPERTY = "{\"reference_type\": \"PROPERTY\", \"reference_id\": \"%s\", \"reference_index\": 0}";

    /**
     * Assigned on the starter thread; the join below makes the assignment visible to stopServer.
     */
    private static HiveThriftServer2 server;
    /**
     * Table id of hv.customers, read by customers() whenever a pipeline is assembled.
     */
    private static String customersId;

    @BeforeAll
    static void startServer() throws Exception {
        SparkSession spark = TestIwHome.spark();
        int port;
        // Port 0 lets the system choose a free loopback port. The socket is closed at once so the
        // Thrift server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        spark.conf().set("hive.server2.thrift.port", String.valueOf(port));
        spark.conf().set("hive.server2.thrift.bind.host", "127.0.0.1");
        // Started from a thread without a Hive session, the server makes one with the settings above.
        Thread starter = new Thread(() -> server = HiveThriftServer2.startWithContext(spark.sqlContext()));
        starter.start();
        starter.join();
        // Polls at most 300 times, 200 ms apart, so it waits about 60 seconds for the port to
        // accept connections. If the port never opens, the loop just ends and the later builds
        // fail.
        for (int i = 0; i < 300 && !isListening(port); i++) {
            Thread.sleep(200);
        }
        // Puts the server's address under the hive key of the job configuration; the Hive builds
        // below use it.
        JobConf.getInstance(Map.of("hive", "hive2://127.0.0.1:" + port));
        // Three customers with ages 10, 70 and 30. The expected values of the pivot and filter
        // tests follow from these rows.
        customersId = TestIwHome.addTable("hv", "customers", "SELECT * FROM VALUES (10, 'Jon', 'us', 10), (20, 'Smith', 'us', 70), "
                + "(30, 'Xavier', 'de', 30) AS t(id, name, country, age)");
    }

    @AfterAll
    static void stopServer() {
        // The builds leave the configuration set to the Hive engine; this sets it back to SPARK
        // before the server stops.
        TestIwHome.init().setExecutionEngine(BatchEngine.SPARK.name());
        server.stop();
    }

    /**
     * The pivot values are parameters of the Hive SQL, bound through the JDBC session; the row ids
     * come from the UDF the session registers.
     */
    @Test
    void batchBuildWritesThePivotedRowsIntoTheTarget() {
        // A new ObjectId per call, so the pivot pipeline never shares an id with the merge
        // pipelines.
        build(new ObjectId().toHexString(), pivotPipeline(TestIwHome.getHome().resolve("targets/age_by_name").toString()));

        List<Row> rows = TestIwHome.spark().table("hv_reports.age_by_name").collectAsList();
        // Pivoting on name with the values Smith and Jon, summing age per country: us gets Smith
        // 70 and Jon 10. de has only Xavier, who is not a pivot value, so both of its columns are
        // null.
        assertEquals(Set.of("us:70:10", "de:null:null"),
                rows.stream().map(row -> row.getAs("country") + ":" + row.getAs("smith_age") + ":" + row.getAs("jon_age")).collect(Collectors.toSet()));
        // The two output rows each receive their own ziw_row_id.
        assertEquals(2, rows.stream().map(row -> row.getAs("ziw_row_id")).distinct().count());
    }

    /**
     * The second build merges by the natural key: the row of a key the table has is updated, the
     * other inserted, and the counts are stored with the target's metrics.
     */
    @Test
    void mergeBuildUpdatesTheRowsOfKnownKeysAndInsertsTheOthers() {
        String pipelineId = new ObjectId().toHexString();
        // The first build overwrites the target with ids 1 and 2. The same pipelineId is passed to
        // the second build below.
        build(pipelineId, mergePipeline(TestIwHome.addTable("hv", "rows_1", "SELECT * FROM VALUES (1, 'a'), (2, 'b') AS t(id, val)"), "OVERWRITE"));
        // Another source table: the server's session keeps the files of a table it has read.
        String sourceId = TestIwHome.addTable("hv", "rows_2", "SELECT * FROM VALUES (2, 'B'), (3, 'c') AS t(id, val)");

        // MERGE of (2, B) and (3, c) into (1, a) and (2, b): id 2 is updated, id 3 is inserted and
        // id 1 is left as it is.
        String jobId = build(pipelineId, mergePipeline(sourceId, "MERGE"));

        assertEquals(Set.of("1:a", "2:B", "3:c"), TestIwHome.spark().table("hv_reports.merged").collectAsList().stream()
                .map(row -> row.getAs("id") + ":" + row.getAs("val")).collect(Collectors.toSet()));
        MetaDataService store = MetadataAccessFactory.getInstance(Util.toProperties(TestIwHome.init())).getMetaDataService();
        // Metrics are looked up by the second job's id, so only the merge's counts are checked.
        DBObject metrics = store.findOne("metrics_table_pipeline_load", new BasicDBObject("jobId", jobId));
        // One insert (id 3), one update (id 2), and three rows in the target afterwards.
        assertEquals(List.of(1L, 1L, 3L), Stream.of("rowsInserted", "rowsUpdated", "targetRowCount")
                .map(key -> ((Number) metrics.get(key)).longValue()).collect(Collectors.toList()));
    }

    /**
     * An SCD_2 target keeps the versions of a key: the merge closes the active version of a key of
     * the increment, a second before the new version starts, and adds the new one as active.
     */
    @Test
    void scd2MergeBuildClosesTheActiveVersionOfAChangedKey() {
        String pipelineId = new ObjectId().toHexString();
        // scd2 rewrites the merge pipeline so its target is hv_reports.history and carries the
        // SCD_2 audit columns.
        build(pipelineId, scd2(mergePipeline(TestIwHome.addTable("hv", "history_1", "SELECT * FROM VALUES (1, 'a'), (2, 'b') AS t(id, val)"),
                "OVERWRITE")));
        String sourceId = TestIwHome.addTable("hv", "history_2", "SELECT * FROM VALUES (2, 'B'), (3, 'c') AS t(id, val)");

        String jobId = build(pipelineId, scd2(mergePipeline(sourceId, "MERGE")));

        // Rows are keyed by id:val, which is unique across versions here: 2:b and 2:B are separate
        // rows.
        Map<String, Row> versions = TestIwHome.spark().table("hv_reports.history").collectAsList().stream()
                .collect(Collectors.toMap(row -> row.getAs("id") + ":" + row.getAs("val"), row -> row));
        // The fixed far-future end timestamp that an active version carries.
        Timestamp never = Timestamp.valueOf("9999-09-09 09:09:09");
        // The expected end of the closed version 2:b is 1000 ms before 2:B starts.
        Timestamp closed = new Timestamp(versions.get("2:B").<Timestamp>getAs("ziw_target_start_timestamp").getTime() - 1000);
        // Only 2:b becomes inactive. 1:a is untouched, and 2:B and 3:c are new active versions.
        assertEquals(Map.of("1:a", "true:" + never, "2:b", "false:" + closed, "2:B", "true:" + never, "3:c", "true:" + never),
                versions.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                        version -> version.getValue().getAs("ziw_active") + ":" + version.getValue().getAs("ziw_target_end_timestamp"))));
        DBObject metrics = MetadataAccessFactory.getInstance(Util.toProperties(TestIwHome.init())).getMetaDataService()
                .findOne("metrics_table_pipeline_load", new BasicDBObject("jobId", jobId));
        // The two inserts are the new versions 2:B and 3:c, the one update closes 2:b, and the
        // table ends with four rows.
        assertEquals(List.of(2L, 1L, 4L), Stream.of("rowsInserted", "rowsUpdated", "targetRowCount")
                .map(key -> ((Number) metrics.get(key)).longValue()).collect(Collectors.toList()));
    }

    @Test
    void nodeSqlGivesTheRowsOfTheNodeOnHive() {
        // An interactive context rather than a batch build: only the SQL of one node is generated.
        JobContext jobContext = hiveContext(JobType.AWB_INTERACTIVE, "sql-job", filterPipeline());
        // Selects the node whose SQL getNodeSql produces.
        jobContext.setViewNodeId("adults");
        PreviewSqlBuilder builder = new PreviewSqlBuilder();
        // The builder is set up with the context first, then asked for the node's SQL.
        builder.initSetup(jobContext);

        String sql = builder.getNodeSql(jobContext).getQuery();

        Set<Integer> ids = new HashSet<>();
        // The generated SQL runs directly through a HiveSession; the callback walks the JDBC
        // result set row by row.
        new HiveSession(jobContext).executeQuery(sql, rows -> {
            while (rows.next()) {
                ids.add(rows.getInt("id"));
            }
        });
        // The filter age > 15 keeps Smith (70) and Xavier (30) and drops Jon (10).
        assertEquals(Set.of(20, 30), ids);
    }

    /**
     * Builds the pipeline's targets on Hive as a pipeline build job of the given pipeline id;
     * returns the job's id.
     */
    private static String build(String pipelineId, String pipeline) {
        JobEntity job = new JobEntity();
        job.setJobType("pipeline_build");
        job.setParams(new PipelineParams());
        // Saving the job entity yields the id that the job context and the stored metrics are
        // keyed on.
        String jobId = MetadataAccessFactory.getJob().save(job);
        // Registers the pipeline JSON for this job. The context it returns is not used; a new one
        // is made from the configuration below.
        TestIwHome.newJobContext(JobType.AWB_BATCH, jobId, pipeline);
        // The configuration from init is set to the Hive engine, this pipeline id and the build
        // job type before the context is made from it.
        JobConf jobConf = TestIwHome.init();
        jobConf.setExecutionEngine(BatchEngine.HIVE.name());
        jobConf.setPipelineId(pipelineId);
        jobConf.setEntityJobType("pipeline_build");
        JobContext jobContext = new JobContext(jobConf);
        // Preparation, metadata import and building run in this order on the same context.
        new BatchPipelineJobDriver().prepare(jobContext);
        new MetadataImportBuilder().importMetadata(jobContext);
        new BatchPipelineBuilder().buildPipeline(jobContext);
        return jobId;
    }

    /**
     * The same setup as build, but without a saved job entity or pipeline id; used for interactive
     * SQL generation.
     */
    private static JobContext hiveContext(JobType jobType, String jobId, String pipeline) {
        TestIwHome.newJobContext(jobType, jobId, pipeline);
        JobConf jobConf = TestIwHome.init();
        jobConf.setExecutionEngine(BatchEngine.HIVE.name());
        return new JobContext(jobConf);
    }

    private static String filterPipeline() {
        // customers -> adults, a FILTER node that passes on id where age > 15. Its f_ input
        // columns link to the source's c_ outputs.
        return String.format("{\"nodes\": {%s, %s}, \"pipeline_graph\": [{\"from\": \"customers\", \"to\": \"adults\"}]}", customers(),
                node("adults", "FILTER", "customers", columns("f_", LINK, "c_", "id", "age"), columns("fo_", INPUT, "f_", "id"),
                        "{\"mode\": \"advanced\", \"expression\": \"age > 15\"}"));
    }

    private static String pivotPipeline(String targetPath) {
        // The pivot node takes country, name and age from customers. It outputs country from the
        // group-by derivation g_country, plus v_smith and v_jon, each the sum of age for one pivot
        // value.
        String pivot = node("pivot", "PIVOT", "customers", columns("p_", LINK, "c_", "country", "name", "age"),
                String.join(", ", column("po_country", "country", PROPERTY, "g_country"), column("po_smith", "smith_age", PROPERTY, "v_smith"),
                        column("po_jon", "jon_age", PROPERTY, "v_jon")),
                "{\"aggregations\": [{\"id\": \"sum_age\", \"aggregate_column\": \"age\", \"aggregate_function\": \"sum\"}], \"derivations\": ["
                        + "{\"id\": \"g_country\", \"entity_type\": \"DERIVATION\", \"expression\": \"country\", \"derivation_output_type\": \"OUTPUT\","
                        + " \"custom_attributes\": {\"derive_type\": \"GROUPBY\", \"mode\": \"SIMPLE\"}}, " + pivotOutput("v_smith", "smith") + ", "
                        + pivotOutput("v_jon", "jon") + "]}, \"pivot_configurations\": {\"pivot_column\": \"name\", \"pivot_values\": "
                        + "[{\"id\": \"smith\", \"value\": \"Smith\"}, {\"id\": \"jon\", \"value\": \"Jon\"}]}");
        // The target writes hv_reports.age_by_name at targetPath, keyed on country. Its ziw_row_id
        // column has a NODE_OUTPUT mapping, so the engine fills it.
        String target = node("target", "TARGET", "pivot", String.join(", ", column("t_country", "country", LINK, "po_country"),
                        column("t_smith_age", "smith_age", LINK, "po_smith"), column("t_jon_age", "jon_age", LINK, "po_jon")),
                columns("to_", INPUT, "t_", "country", "smith_age", "jon_age")
                        + ", {\"id\": \"to_ziw_row_id\", \"name\": \"ziw_row_id\", \"entity_type\": \"COLUMN\", \"mapping\": {\"reference_type\": \"NODE_OUTPUT\"}}",
                String.format("{\"hive_schema_name\": \"hv_reports\", \"hive_table_name\": \"age_by_name\", \"hdfs_path\": \"%s\", "
                        + "\"natural_key\": [\"country\"], \"sync_type\": \"OVERWRITE\"}", targetPath));
        // The graph orders the nodes customers -> pivot -> target.
        return String.format("{\"nodes\": {%s, %s, %s}, \"pipeline_graph\": [{\"from\": \"customers\", \"to\": \"pivot\"}, "
                + "{\"from\": \"pivot\", \"to\": \"target\"}]}", customers(), pivot, target);
    }

    /**
     * source (id, val) -> target keyed on id, with the given sync type.
     */
    private static String mergePipeline(String sourceId, String syncType) {
        // The target is hv_reports.merged under the test home's targets/merged folder, keyed on
        // id; syncType chooses OVERWRITE or MERGE.
        String target = node("target", "TARGET", "source", columns("t_", LINK, "c_", "id", "val"), columns("to_", INPUT, "t_", "id", "val"),
                String.format("{\"hive_schema_name\": \"hv_reports\", \"hive_table_name\": \"merged\", \"hdfs_path\": \"%s\", "
                        + "\"natural_key\": [\"id\"], \"sync_type\": \"%s\"}", TestIwHome.getHome().resolve("targets/merged"), syncType));
        return String.format("{\"nodes\": {%s, %s}, \"pipeline_graph\": [{\"from\": \"source\", \"to\": \"target\"}]}",
                source("source", sourceId, "id", "val"), target);
    }

    /**
     * The merge pipeline with its target, the table history, of SCD_2 type, carrying the SCD_2
     * audit columns.
     */
    private static String scd2(String pipeline) {
        // The audit columns are mapped as NODE_OUTPUT with no reference, so the engine supplies
        // their values. The null id is ignored because that template has no placeholder.
        String auditColumns = Stream.of("ziw_active", "ziw_target_start_timestamp", "ziw_target_end_timestamp", "ziw_updated_timestamp")
                .map(name -> ", " + column("to_" + name, name, "{\"reference_type\": \"NODE_OUTPUT\"}", null)).collect(Collectors.joining());
        // The first replace appends the audit columns after the last output column: "t_val"}}
        // followed by ] only ends the target's output list, since the input list ends with c_val.
        // Then scd_type is inserted before natural_key, and every occurrence of merged becomes
        // history, which renames both the table and its folder.
        return pipeline.replace("\"t_val\"}}]", "\"t_val\"}}" + auditColumns + "]")
                .replace("\"natural_key\"", "\"scd_type\": \"SCD_2\", \"natural_key\"").replace("merged", "history");
    }

    private static String customers() {
        // The source node for the customers table, with its four columns.
        return source("customers", customersId, "id", "name", "country", "age");
    }

    private static String source(String id, String tableId, String... names) {
        // %1$s repeats the node id as name. The next plain %s still takes the second argument, the
        // table id, because explicit indices do not advance the ordinary ones. The s_ inputs read
        // the port and the c_ outputs pass them on.
        return String.format("\"%s\": {\"id\": \"%1$s\", \"name\": \"%1$s\", \"type\": \"SOURCE_TABLE\", "
                        + "\"input_ports\": {\"P0\": {\"port_name\": \"P0\"}}, \"properties\": {\"entity_type\": \"source\", \"table_id\": \"%s\"}, "
                        + "\"input_entities\": [%s], \"output_entities\": [%s]}", id, tableId,
                columns("s_", PORT, "", names), columns("c_", INPUT, "s_", names));
    }

    private static String node(String id, String type, String parentId, String inputs, String outputs, String properties) {
        // Same argument scheme: the id repeated, then the type, the parent node id on port P0, the
        // input and output lists, and the raw properties object.
        return String.format("\"%s\": {\"id\": \"%1$s\", \"name\": \"%1$s\", \"type\": \"%s\", \"input_ports\": {\"P0\": {\"port_name\": \"P0\", "
                + "\"node_id\": \"%s\"}}, \"input_entities\": [%s], \"output_entities\": [%s], \"properties\": %s}", id, type, parentId, inputs, outputs,
                properties);
    }

    /** The columns of the given names, each mapped to the column of the same name with the reference prefix. */
    private static String columns(String prefix, String mapping, String referencePrefix, String... names) {
        // For example, columns("t_", LINK, "c_", "id") gives column t_id, named id and linked to
        // c_id.
        return java.util.Arrays.stream(names).map(name -> column(prefix + name, name, mapping, referencePrefix + name))
                .collect(Collectors.joining(", "));
    }

    private static String column(String id, String name, String mapping, String referenceId) {
        // The mapping template is formatted with the reference id; templates without %s, such as
        // PORT, ignore it.
        return String.format("{\"id\": \"%s\", \"name\": \"%s\", \"entity_type\": \"COLUMN\", \"mapping\": %s}", id, name,
                String.format(mapping, referenceId));
    }

    private static String pivotOutput(String id, String valueId) {
        // A PIVOT_OUTPUT derivation: the sum_age aggregate taken for one pivot value id.
        return String.format("{\"id\": \"%s\", \"entity_type\": \"DERIVATION\", \"derivation_output_type\": \"OUTPUT\", \"custom_attributes\": "
                + "{\"derive_type\": \"PIVOT_OUTPUT\", \"mode\": \"SIMPLE\", \"reference_aggregate_id\": \"sum_age\", \"reference_pivot_value_id\": \"%s\"}}",
                id, valueId);
    }

    /**
     * True as soon as a connection to the port succeeds. Any failure, such as a refused
     * connection, counts as not listening.
     */
    private static boolean isListening(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
