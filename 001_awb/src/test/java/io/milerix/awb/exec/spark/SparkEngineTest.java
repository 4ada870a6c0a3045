/*
 * Builds a six-node pipeline as a JSON string and runs it either as an interactive view of the
 * totals node or as a batch build, then checks the region totals and the node errors. The two
 * source tables are added once, and the pipeline's sources refer to them by table id, so a test
 * can swap a table by replacing its table_id fragment. Interactive runs prepare a context through
 * viewContext and then call InteractivePipelineBuilder; batch runs save a job, then prepare,
 * import metadata and build, in that order. The expected totals follow from the data: the ok
 * orders 1, 2, 3 and 5, doubled to 200, 100, 140 and 80, give north 380 and south 140.
 */
package io.milerix.awb.exec.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Throwables;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.impl.BatchPipelineJobDriver;
import io.milerix.awb.driver.impl.InteractivePipelineJobDriver;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.builder.BatchPipelineBuilder;
import io.milerix.awb.pipeline.builder.InteractivePipelineBuilder;
import io.milerix.awb.pipeline.builder.MetadataImportBuilder;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.testsupport.TestIwHome;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.impl.dto.pipeline_properties.nodes.NodeProperties;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.Row;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs orders -> filter -> derive -> join (customers) -> aggregate -> target on the Spark engine,
 * through the planners and pipeline builders as the drivers join them.
 */
class SparkEngineTest {

    /**
     * Table ids set in addTables and read by pipeline() for the two source nodes.
     */
    private static String ordersId;
    private static String customersId;

    @BeforeAll
    static void addTables() {
        // Order 4 is the only one with status bad, so the filter drops it; customers 10 and 30 are
        // north, 20 is south.
        ordersId = TestIwHome.addTable("sales", "orders", "SELECT * FROM VALUES (1, 10, 100, 'ok'), (2, 10, 50, 'ok'), "
                + "(3, 20, 70, 'ok'), (4, 20, 5, 'bad'), (5, 30, 40, 'ok') AS t(order_id, cust_id, amount, status)");
        customersId = TestIwHome.addTable("sales", "customers", "SELECT * FROM VALUES (10, 'north'), (20, 'south'), (30, 'north') AS t(id, region)");
    }

    @Test
    void interactiveViewReturnsTheRowsOfTheNode() throws Exception {
        JobContext jobContext = viewContext(pipeline("amount * 2", "unused"));
        // The context views totals, with data and a row limit of 100.
        ExecutionResult result = new InteractivePipelineBuilder().buildPipeline(jobContext);

        // Output entities keyed by column name give each column's values in row order.
        Map<String, List<String>> columns = result.getOutputEntities().values().stream()
                .collect(Collectors.toMap(ExecutionResult.EntityResponse::getName, ExecutionResult.EntityResponse::getData));
        assertEquals(Set.of("north:380", "south:140"), totals(columns));
        // Two groups: north and south.
        assertEquals(2, result.getCount());
    }

    @Test
    void viewAfterARefreshOfItsSourceGivesTheNewRows() throws Exception {
        // Only orders 1 and 3, which double to 200 for north and 140 for south.
        String tableId = TestIwHome.addTable("sales", "refreshed_orders", "SELECT * FROM VALUES (1, 10, 100, 'ok'), (3, 20, 70, 'ok') AS t(order_id, cust_id, amount, status)");
        String pipelineId = new ObjectId().toHexString();
        // Points the orders source at this table with a sampling version placeholder; customers
        // stays at version 1.
        String pipeline = pipeline("amount * 2", "unused").replace(tableId(ordersId), tableId(tableId) + ",\"sampling_configuration\":{\"version\":VERSION}")
                .replace(tableId(customersId), tableId(customersId) + ",\"sampling_configuration\":{\"version\":1}");
        assertEquals(Set.of("north:200", "south:140"), totals(TestIwHome.view(pipelineId, pipeline.replace("VERSION", "1"), "totals")));

        // Adds order 5 for customer 30 in the north, so north becomes 200 + 80 = 280.
        TestIwHome.spark().sql("INSERT INTO sales.refreshed_orders VALUES (5, 30, 40, 'ok')");
        // The refresh carries orders at version 2.
        TestIwHome.refreshSampleData(pipelineId, pipeline.replace("VERSION", "2"));

        // The nodes after the refreshed source lose their stored properties; the other source keeps its table.
        Map<String, NodeProperties> stored = AwbMetastoreUtil.getNodeProperties(pipelineId).getNodeProperties();
        assertTrue(stored.get("customers").getMaterialized());
        assertFalse(stored.containsKey("joined") || stored.containsKey("totals"), stored.keySet().toString());
        // The view at version 2 reads the inserted row.
        assertEquals(Set.of("north:280", "south:140"), totals(TestIwHome.view(pipelineId, pipeline.replace("VERSION", "2"), "totals")));
    }

    @Test
    void batchBuildWritesTheTarget() {
        JobEntity job = new JobEntity();
        job.setJobType("pipeline_build");
        job.setParams(new PipelineParams());
        // The job is saved first so that the context is made from its stored id.
        String jobId = MetadataAccessFactory.getJob().save(job);
        String targetPath = TestIwHome.getHome().resolve("targets/region_totals").toString();
        // targetPath becomes the target node's hdfs_path.
        JobContext jobContext = TestIwHome.newJobContext(JobType.AWB_BATCH, jobId, pipeline("amount * 2", targetPath));
        jobContext.getJobConf().setEntityJobType("pipeline_build");
        // The same order as the batch driver: prepare, import metadata, then build.
        new BatchPipelineJobDriver().prepare(jobContext);
        new MetadataImportBuilder().importMetadata(jobContext);

        new BatchPipelineBuilder().buildPipeline(jobContext);

        // Read back through Spark from the target's schema and table.
        List<Row> rows = TestIwHome.spark().table("reports.region_totals").collectAsList();
        assertEquals(Set.of("north:380", "south:140"),
                rows.stream().map(row -> row.getAs("region") + ":" + row.getAs("total")).collect(Collectors.toSet()));
        // The audit column of the target is the id of each row's natural key.
        assertEquals(2, rows.stream().map(row -> row.getAs("ziw_row_id")).distinct().count());
    }

    @Test
    void batchSparkSettingKeepsAValueWithAnEqualsSign() {
        JobConf jobConf = TestIwHome.init();
        // The value holds its own "=" after the one that follows the key.
        jobConf.put("dt_batch_sparkapp_settings", "spark.driver.extraJavaOptions=-Dx=y");
        try {
            // The Spark conf built from a batch context picks up the setting.
            SparkConf conf = PipelineUtil.getSparkConf(TestIwHome.newJobContext(JobType.AWB_BATCH, "conf-job", pipeline("amount * 2", "unused")));
            assertEquals("-Dx=y", conf.get("spark.driver.extraJavaOptions"));
        } finally {
            // Cleared in finally so that later tests using the same conf don't get the option.
            jobConf.put("dt_batch_sparkapp_settings", "");
        }
    }

    @Test
    void expressionNamingAMissingColumnIsTheNodesError() {
        // "amout" names no column of the derive's input.
        JobContext jobContext = viewContext(pipeline("amout * 2", "unused"));

        Exception e = assertThrows(Exception.class, () -> new InteractivePipelineBuilder().buildPipeline(jobContext));

        PipelineNode offender = getPrimeOffender(e);
        // The derive node is the prime offender, not totals, the node being viewed.
        assertEquals("doubled", offender.getId());
        assertTrue(offender.getErrors().getErrors().get(0).getError().contains("amout"), offender.getErrors().getErrors().toString());
    }

    @Test
    void engineErrorIsTheNodesErrorInGivenNames() {
        // Adding an array to a number is an error from the engine, not from looking up a name.
        JobContext jobContext = viewContext(pipeline("amount + array(1)", "unused"));

        Exception e = assertThrows(Exception.class, () -> new InteractivePipelineBuilder().buildPipeline(jobContext));

        PipelineNode offender = getPrimeOffender(e);
        assertEquals("doubled", offender.getId());
        String detail = offender.getErrors().getErrors().get(0).getDetailedMessage();
        // The detail must name amount and must contain no standalone word of c followed by digits,
        // such as c3.
        assertTrue(detail.contains("amount") && !detail.matches("(?s).*\\bc\\d+\\b.*"), detail);
    }

    private static String tableId(String id) {
        // The JSON fragment a source's properties hold, used as the search string when swapping
        // tables.
        return String.format("\"table_id\":\"%s\"", id);
    }

    private static Set<String> totals(Map<String, List<String>> columns) {
        // Pairs region and total by row index as "region:total"; a set makes row order irrelevant.
        return IntStream.range(0, columns.get("region").size())
                .mapToObj(i -> columns.get("region").get(i) + ":" + columns.get("total").get(i)).collect(Collectors.toSet());
    }

    private static PipelineNode getPrimeOffender(Exception e) {
        // The first PipelineExecutionException in the cause chain; orElseThrow fails the test if
        // there is none.
        return Throwables.getCausalChain(e).stream().filter(PipelineExecutionException.class::isInstance)
                .map(cause -> ((PipelineExecutionException) cause).getPrimeOffender()).findFirst().orElseThrow();
    }

    private static JobContext viewContext(String pipeline) {
        JobContext jobContext = TestIwHome.newJobContext(JobType.AWB_INTERACTIVE, "view-job", pipeline);
        jobContext.setViewNodeId("totals");
        jobContext.setGetData(true);
        jobContext.setRowLimit(100);
        // Prepared by the interactive driver before a builder is given it.
        new InteractivePipelineJobDriver().prepare(jobContext);
        return jobContext;
    }

    private static String pipeline(String deriveExpression, String targetPath) {
        // deriveExpression goes into the derive and targetPath only into the target; the filter
        // passes on cust_id and amount, the derive cust_id and double_amount, the inner join on
        // cust_id = id passes region and double_amount, and the aggregate groups by region summing
        // double_amount into total.
        String nodes = String.join(",",
                node("orders", "SOURCE_TABLE", "{\"P0\":{\"port_name\":\"P0\"}}",
                        ports("o_", "P0", "order_id", "cust_id", "amount", "status"), inputs("oo_", "o_", "cust_id", "amount", "status"),
                        properties(String.format("{\"entity_type\":\"source\",\"table_id\":\"%s\"}", ordersId))),
                node("customers", "SOURCE_TABLE", "{\"P0\":{\"port_name\":\"P0\"}}",
                        ports("c_", "P0", "id", "region"), inputs("co_", "c_", "id", "region"),
                        properties(String.format("{\"entity_type\":\"source\",\"table_id\":\"%s\"}", customersId))),
                node("ok_orders", "FILTER", "{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"orders\"}}",
                        links("f_", "oo_", "P0", "cust_id", "amount", "status"), inputs("fo_", "f_", "cust_id", "amount"),
                        properties("{\"mode\":\"advanced\",\"expression\":\"status = 'ok'\"}")),
                node("doubled", "DERIVE", "{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"ok_orders\"}}",
                        links("d_", "fo_", "P0", "cust_id", "amount"), inputs("do_", "d_", "cust_id") + ","
                                + column("do_double_amount", "double_amount", "{\"reference_type\":\"DERIVATION\",\"reference_id\":\"d_double\"}"),
                        String.format("\"derivations\":[{\"id\":\"d_double\",\"entity_type\":\"DERIVATION\","
                                + "\"expression\":\"%s\",\"derivation_output_type\":\"OUTPUT\"}]", deriveExpression)),
                node("joined", "JOIN", "{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"doubled\"},\"P1\":{\"port_name\":\"P1\",\"node_id\":\"customers\"}}",
                        links("j_", "do_", "P0", "cust_id", "double_amount") + "," + links("j_", "co_", "P1", "id", "region"),
                        inputs("jo_", "j_", "region", "double_amount"),
                        properties("{\"left_port_id\":\"P0\",\"right_ports\":[{\"right_port_id\":\"P1\",\"type\":\"INNER\",\"mode\":\"SIMPLE\","
                                + "\"conditions\":[{\"left_column_name\":\"cust_id\",\"right_column_name\":\"id\"}]}]}")),
                node("totals", "AGGREGATE", "{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"joined\"}}",
                        links("a_", "jo_", "P0", "region", "double_amount"),
                        column("ao_region", "region", "{\"reference_type\":\"PROPERTY\",\"reference_id\":\"g_region\"}") + ","
                                + column("ao_total", "total", "{\"reference_type\":\"PROPERTY\",\"reference_id\":\"g_total\"}"),
                        properties("{\"derivations\":[" + aggregate("g_region", "region", "GROUPBY") + "," + aggregate("g_total", "sum(double_amount)", "AGGREGATE") + "]}")),
                node("target", "TARGET", "{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"totals\"}}",
                        links("t_", "ao_", "P0", "region", "total"),
                        inputs("to_", "t_", "region", "total") + "," + column("to_ziw_row_id", "ziw_row_id", "{\"reference_type\":\"NODE_OUTPUT\"}"),
                        properties(String.format("{\"hive_schema_name\":\"reports\",\"hive_table_name\":\"region_totals\",\"hdfs_path\":\"%s\","
                                + "\"natural_key\":[\"region\"],\"sync_type\":\"OVERWRITE\"}", targetPath))));
        // The edges match the input ports' node ids; customers enters the join on P1.
        String edges = "{\"from\":\"orders\",\"to\":\"ok_orders\"},{\"from\":\"ok_orders\",\"to\":\"doubled\"},{\"from\":\"doubled\",\"to\":\"joined\"},"
                + "{\"from\":\"customers\",\"to\":\"joined\"},{\"from\":\"joined\",\"to\":\"totals\"},{\"from\":\"totals\",\"to\":\"target\"}";
        return String.format("{\"nodes\":{%s},\"pipeline_graph\":[%s]}", nodes, edges);
    }

    /**
     * configuration is written raw as the node's last member: a properties member, or for the
     * derive a derivations member.
     */
    private static String node(String id, String type, String ports, String inputs, String outputs, String configuration) {
        return String.format("\"%s\":{\"id\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"input_ports\":%s,\"input_entities\":[%s],"
                + "\"output_entities\":[%s],%s}", id, id, id, type, ports, inputs, outputs, configuration);
    }

    private static String properties(String json) {
        // Wraps the JSON as the node's properties member.
        return "\"properties\":" + json;
    }

    private static String column(String id, String name, String mapping) {
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"entity_type\":\"COLUMN\",\"mapping\":%s}", id, name, mapping);
    }

    /** Source columns read through the port. */
    private static String ports(String prefix, String port, String... names) {
        // Source columns that name a port but no reference id.
        return java.util.Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"PORT\",\"reference_port_id\":\"%s\"}", port))).collect(Collectors.joining(","));
    }

    /** Input columns linked to the parent's output columns of the same names. */
    private static String links(String prefix, String parentPrefix, String port, String... names) {
        // For example, links("j_", "co_", "P1", "region") links j_region to co_region on port P1.
        return java.util.Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"PORT\",\"reference_id\":\"%s%s\",\"reference_port_id\":\"%s\"}", parentPrefix, name, port)))
                .collect(Collectors.joining(","));
    }

    /** Output columns passing on the node's input columns of the same names. */
    private static String inputs(String prefix, String inputPrefix, String... names) {
        // For example, inputs("jo_", "j_", "region") outputs jo_region, which refers to j_region.
        return java.util.Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"INPUT\",\"reference_id\":\"%s%s\"}", inputPrefix, name))).collect(Collectors.joining(","));
    }

    private static String aggregate(String id, String expression, String deriveType) {
        // pipeline() passes GROUPBY as derive_type for g_region and AGGREGATE for g_total, both in
        // ADVANCED mode.
        return String.format("{\"id\":\"%s\",\"entity_type\":\"DERIVATION\",\"expression\":\"%s\",\"derivation_output_type\":\"OUTPUT\","
                + "\"custom_attributes\":{\"derive_type\":\"%s\",\"mode\":\"ADVANCED\"}}", id, expression, deriveType);
    }
}
