/*
 * Runs pipelines through the batch driver's main and through the interactive view, checking
 * user-defined functions and extension classes loaded from jars in extension folders. build
 * records a job in the metadata store, composes src, the tested node and a TARGET into pipeline
 * JSON, and passes the driver a base64 job conf; the build tests then read the written ext table
 * back through Spark. The custom transformation test first compiles the sample source into a jar.
 * The custom source test packs the nested NumbersSource class into a jar before viewing a filter
 * after it.
 */
package io.milerix.awb.exec.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.impl.BatchPipelineJobDriver;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.extensions.api.spark.ProcessingContext;
import io.milerix.awb.extensions.api.spark.SparkCustomSource;
import io.milerix.awb.extensions.api.spark.SparkCustomTransformation;
import io.milerix.awb.extensions.api.spark.UserProperties;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.testsupport.TestIwHome;
import io.milerix.awb.utils.Util;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import scala.Product;

/**
 * Builds pipelines of the source ext.pairs from BatchPipelineJobDriver.main, as a driver started
 * by hand (without the dispatcher) runs them: one calling the UDFs in an expression and in its
 * audit columns, one running the README's sample transformation from a jar of its extension folder;
 * and views a node after a custom source.
 */
class UdfsAndExtensionsTest {

    /**
     * Id of ext.pairs, read by the source node of every build.
     */
    private static String sourceId;

    @BeforeAll
    static void addTable() {
        // The second row's null val reaches the row id hash, the UDF output and the custom
        // transformation.
        sourceId = TestIwHome.addTable("ext", "pairs", "SELECT * FROM VALUES (1, 'a'), (2, NULL) AS t(id, val)");
    }

    @Test
    void batchBuildCallsTheUdfsInExpressionsAndAuditColumns() throws Exception {
        // A new driver process: a job conf without executor configs, and a Spark session it starts.
        JobConf.getInstance().remove("dt_executor_configs");
        DFSparkSession.getInstance(new JobContext(JobConf.getInstance())).shutdownSession();
        // The derived column u takes its value from derivation d_u, which calls the iwuuid UDF.
        String derive = node("derive", "DERIVE", "src", links("d_", "so_", "id", "val"), inputs("do_", "d_", "id", "val") + ","
                + column("do_u", "u", "{\"reference_type\":\"DERIVATION\",\"reference_id\":\"d_u\"}"),
                "\"derivations\":[{\"id\":\"d_u\",\"entity_type\":\"DERIVATION\",\"expression\":\"iwuuid()\",\"derivation_output_type\":\"OUTPUT\"}]");

        // The target's natural key is id and val, the values the row id audit column is computed
        // from.
        build(derive, target("derive", "do_", "audited", "\"id\",\"val\"", "id", "val", "u"), "derive");

        // Reads back the ext.audited table the build wrote.
        List<Row> rows = TestIwHome.spark().table("ext.audited").collectAsList();
        // The row id is the MD5 of the natural key's values as text, joined by :##:, null as NULL.
        assertEquals(Set.of(DigestUtils.md5Hex("1:##:a"), DigestUtils.md5Hex("2:##:NULL")),
                rows.stream().map(row -> row.<String>getAs("ziw_row_id")).collect(Collectors.toSet()));
        // Every u must look like a 36-character UUID, and two distinct values over two rows show
        // the UDF is evaluated per row, not once for the query.
        assertEquals(2, rows.stream().map(row -> row.<String>getAs("u")).filter(u -> u.matches("[0-9a-f-]{36}")).distinct().count());
    }

    @Test
    void batchBuildRunsTheSampleTransformationFromItsExtensionJar() throws Exception {
        // The jar goes into the folder resolved for extension id sample_tfm, the same id the node
        // names.
        deploySampleJar(Paths.get(PipelineUtil.getExtensionPath("sample_tfm")));
        // Both outputs come from the transformation itself (NODE_OUTPUT) rather than from input
        // columns.
        String tfm = node("tfm", "CUSTOM_TRANSFORMATION", "src", links("c_", "so_", "id", "val"),
                column("co_id_transformed", "id_transformed", "{\"reference_type\":\"NODE_OUTPUT\"}") + ","
                        + column("co_val_transformed", "val_transformed", "{\"reference_type\":\"NODE_OUTPUT\"}"),
                "\"properties\":{\"extension_class\":\"ext.sample.SparkCustomTfmSample\",\"extension_id\":\"sample_tfm\"}");

        // The target is keyed on id_transformed alone.
        build(tfm, target("tfm", "co_", "transformed", "\"id_transformed\"", "id_transformed", "val_transformed"), "tfm");

        // The sample passes the input values on under the _transformed names; string concatenation
        // shows the null val as null.
        assertEquals(Set.of("1:a", "2:null"), TestIwHome.spark().table("ext.transformed").collectAsList().stream()
                .map(row -> row.getAs("id_transformed") + ":" + row.getAs("val_transformed")).collect(Collectors.toSet()));
    }

    @Test
    void viewOfANodeAfterACustomSourceGivesItsRows() throws Exception {
        // The source's class in a jar of its extension folder.
        String classFile = NumbersSource.class.getName().replace('.', '/') + ".class";
        // The extension folder is created if absent; the jar holds only this one class file,
        // copied from the test class path.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(Paths.get(PipelineUtil.getExtensionPath("numbers"))).resolve("numbers.jar")))) {
            // The entry path mirrors the class's package, so the class can be found in the jar by
            // its binary name.
            jar.putNextEntry(new JarEntry(classFile));
            jar.write(NumbersSource.class.getResourceAsStream("/" + classFile).readAllBytes());
        }
        // Written out by hand because the node helper always adds an input port P0 with a parent,
        // which a source has no use for; the rows mapping gives NumbersSource its row count.
        String source = String.format("\"numbers\":{\"id\":\"numbers\",\"name\":\"numbers\",\"type\":\"CUSTOM_SOURCE\",\"input_ports\":{},"
                + "\"input_entities\":[%s],\"output_entities\":[%s],\"properties\":{\"extension_class\":\"%s\",\"extension_id\":\"numbers\","
                + "\"mappings\":[{\"key\":\"rows\",\"value\":\"4\"}]}}", column("ni_n", "n", "{\"reference_type\":\"NODE_OUTPUT\"}"),
                column("no_n", "n", "{\"reference_type\":\"NODE_OUTPUT\"}"), NumbersSource.class.getName());
        // The advanced filter mode takes the condition as a raw SQL expression.
        String filter = node("big", "FILTER", "numbers", links("f_", "no_", "n"), inputs("fo_", "f_", "n"), "\"properties\":{\"mode\":\"advanced\",\"expression\":\"n > 1\"}");
        String pipeline = String.format("{\"nodes\":{%s,%s},\"pipeline_graph\":[{\"from\":\"numbers\",\"to\":\"big\"}]}", source, filter);

        // With rows 4 the source yields 1 to 4, and n > 1 leaves 2, 3 and 4, compared as text.
        assertEquals(Set.of("2", "3", "4"), Set.copyOf(TestIwHome.view(pipeline, "big").get("n")));
    }

    /**
     * A user's custom source: the numbers from 1 to its property rows, in the column n.
     */
    public static class NumbersSource implements SparkCustomSource {
        /**
         * Both are set by initialiseContext, which has to run before readFromSource.
         */
        private SparkSession spark;
        private UserProperties properties;

        @Override
        public void initialiseContext(SparkSession spark, UserProperties properties, ProcessingContext processingContext) {
            this.spark = spark;
            this.properties = properties;
        }

        @Override
        public Dataset readFromSource() {
            // range excludes its end, so adding 1 includes the count itself: rows 4 gives 1, 2, 3,
            // 4; the long id column is cast to an INT named n.
            return spark.range(1, Integer.parseInt(properties.getValue("rows")) + 1).selectExpr("CAST(id AS INT) AS n");
        }
    }

    /**
     * The sample compiled as a user's own class (another package, so that it is not also on the
     * program's class path) into a jar of the extension's folder.
     */
    private static void deploySampleJar(Path folder) throws Exception {
        // A fresh temporary directory on each call, with ext/sample laid out to match the
        // rewritten package.
        Path work = Files.createTempDirectory("ext_build");
        Path source = Files.createDirectories(work.resolve("ext/sample")).resolve("SparkCustomTfmSample.java");
        // The sample's path is relative to the working directory; only its package declaration is
        // replaced, so the class keeps its simple name.
        Files.write(source, new String(Files.readAllBytes(Paths.get("003_extensions/src/main/java/io/milerix/awb/extensions/sample/SparkCustomTfmSample.java")),
                StandardCharsets.UTF_8).replace("package io.milerix.awb.extensions.sample;", "package ext.sample;").getBytes(StandardCharsets.UTF_8));
        // The class path is made of the code locations of the types the sample compiles against:
        // the extension API, Spark SQL, the logging API and the Scala library.
        String classPath = Stream.of(SparkCustomTransformation.class, Dataset.class, StructField.class, Logger.class, Product.class)
                .map(type -> type.getProtectionDomain().getCodeSource().getLocation().getPath()).collect(Collectors.joining(File.pathSeparator));
        // A result of 0 means the compile succeeded; with no -d option the class file is written
        // beside the source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, source.toString()));
        Files.createDirectories(folder);
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("sample.jar")))) {
            jar.putNextEntry(new JarEntry("ext/sample/SparkCustomTfmSample.class"));
            // The class file goes into the jar under the path matching the package ext.sample.
            Files.copy(source.resolveSibling("SparkCustomTfmSample.class"), jar);
        }
    }

    /**
     * Runs the build of src -> the node -> target from the driver's main, on the base64 JSON of a
     * job conf with no executor configs.
     */
    private static void build(String node, String target, String nodeId) throws Exception {
        // A new pipeline id for each build; the job record and the pipeline name are derived from
        // it.
        String pipelineId = new ObjectId().toHexString();
        // The job is inserted into the metadata store first, and the id it returns becomes job_id
        // in the conf.
        String jobId = MetadataAccessFactory.getInstance(Util.toProperties(TestIwHome.init())).getMetaDataService().insert("jobs",
                new BasicDBObject("jobType", "pipeline_build").append("entityId", pipelineId).append("entityType", "pipeline")
                        .append("createdBy", "admin").append("buildNumber", 1).append("params", new BasicDBObject()));
        // Source node src reads ext.pairs by id; its outputs so_id and so_val are what the tested
        // nodes' links reference.
        String source = String.format("\"src\":{\"id\":\"src\",\"name\":\"src\",\"type\":\"SOURCE_TABLE\",\"input_ports\":{\"P0\":{\"port_name\":\"P0\"}},"
                + "\"input_entities\":[%s],\"output_entities\":[%s],\"properties\":{\"entity_type\":\"source\",\"table_id\":\"%s\"}}",
                column("s_id", "id", "{\"reference_type\":\"PORT\",\"reference_port_id\":\"P0\"}") + ","
                        + column("s_val", "val", "{\"reference_type\":\"PORT\",\"reference_port_id\":\"P0\"}"), inputs("so_", "s_", "id", "val"), sourceId);
        // Two edges: src to the tested node, then the tested node to tgt; nodeId must equal the id
        // inside the node string.
        String pipeline = String.format("{\"nodes\":{%s,%s,%s},\"pipeline_graph\":[{\"from\":\"src\",\"to\":\"%s\"},{\"from\":\"%s\",\"to\":\"tgt\"}]}",
                source, node, target, nodeId, nodeId);
        // Copied into a HashMap because Map.of is immutable and one more entry is added below.
        Map<String, Object> conf = new HashMap<>(Map.of("job_id", jobId, "pipeline_job_type", "pipeline_build", "awb_job_type", "AWB_BATCH",
                "execution_engine", "SPARK", "entity_type", "pipeline", "job_user", "admin", "pipeline_id", pipelineId,
                "pipeline_name", "p_" + pipelineId, "pipeline_model", pipeline));
        // An empty mutable map, so the build runs with no pipeline parameters.
        conf.put("pipeline_parameters", new HashMap<>());
        // The conf is serialised to JSON and then base64 encoded, the form main reads after
        // -jobConf.
        String json = new ObjectMapper().writeValueAsString(conf);
        BatchPipelineJobDriver.main(new String[] {"-jobConf", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))});
    }

    private static String node(String id, String type, String parent, String inputs, String outputs, String configuration) {
        // Every node built here has exactly one input port, P0, fed by the given parent.
        return String.format("\"%s\":{\"id\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"input_ports\":{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"%s\"}},"
                + "\"input_entities\":[%s],\"output_entities\":[%s],%s}", id, id, id, type, parent, inputs, outputs, configuration);
    }

    /**
     * The target ext.TABLE of the parent's columns, keyed on the natural key, with the row id audit column.
     */
    private static String target(String parent, String parentPrefix, String table, String naturalKey, String... names) {
        // parentPrefix plus each name must be an output id of the parent; ziw_row_id is added as
        // an output the target fills itself.
        return node("tgt", "TARGET", parent, links("t_", parentPrefix, names), inputs("to_", "t_", names) + ","
                        + column("to_ziw_row_id", "ziw_row_id", "{\"reference_type\":\"NODE_OUTPUT\"}"),
                String.format("\"properties\":{\"hive_schema_name\":\"ext\",\"hive_table_name\":\"%s\",\"hdfs_path\":\"%s\",\"natural_key\":[%s],"
                        + "\"sync_type\":\"OVERWRITE\"}", table, TestIwHome.getHome().resolve("targets/" + table), naturalKey));
    }

    private static String column(String id, String name, String mapping) {
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"entity_type\":\"COLUMN\",\"mapping\":%s}", id, name, mapping);
    }

    /** Input columns linked to the parent's output columns of the same names. */
    private static String links(String prefix, String parentPrefix, String... names) {
        // Every link goes through port P0, the only port the node helper creates.
        return Arrays.stream(names).map(name -> column(prefix + name, name, String.format(
                "{\"reference_type\":\"PORT\",\"reference_id\":\"%s%s\",\"reference_port_id\":\"P0\"}", parentPrefix, name))).collect(Collectors.joining(","));
    }

    /** Output columns passing on the node's input columns of the same names. */
    private static String inputs(String prefix, String inputPrefix, String... names) {
        // inputPrefix plus each name must be the id of an input column on the same node.
        return Arrays.stream(names).map(name -> column(prefix + name, name, String.format(
                "{\"reference_type\":\"INPUT\",\"reference_id\":\"%s%s\"}", inputPrefix, name))).collect(Collectors.joining(","));
    }
}
