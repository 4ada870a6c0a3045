/*
 * Checks on Spark the rows that a node of each transformation type produces. Each test builds the
 * node as pipeline JSON from small string helpers, places it after the orders or customers source
 * (or the source of a third table) with pipeline, and views it through the test home. The viewed
 * rows are flattened by view into colon-joined strings and compared to an expected set. The two
 * shared tables are registered once before all tests, and their ids are kept in static fields that
 * orders() and customers() read, so those helpers only work after addTables has run.
 */
package io.milerix.awb.exec.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.builder.preview.PreviewSqlBuilder;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.testsupport.TestIwHome;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Views, on the Spark engine, a node of each transformation type of its own translator after one
 * or two source nodes, through the interactive planner and pipeline builder as the driver joins
 * them.
 */
class TransformationNodesTest {

    /**
     * Table ids returned when the shared tables are registered; source nodes refer to their table
     * by this id, not by its name.
     */
    private static String ordersId;
    private static String customersId;

    @BeforeAll
    static void addTables() {
        // Order 3 has customer id 40, which no customer row has, plus a null tags value and a city
        // absent from the cleanse lookup; the split, not-in and cleanse tests rely on this.
        ordersId = TestIwHome.addTable("tx", "orders", "SELECT * FROM VALUES (1, 10, 'a,b', 'NY', 5, 6L), (2, 20, 'c', 'LA', 7, 8L), "
                + "(3, 40, NULL, 'Paris', 1, 2L) AS t(order_id, cust_id, tags, city, q1, q2)");
        // Customer 30 is the only 'de' row, so its pivot columns stay null and it finds no lookup
        // band; ages 10 and 70 fall into different bands.
        customersId = TestIwHome.addTable("tx", "customers", "SELECT * FROM VALUES (10, 'Jon', 'us', 10), (20, 'Smith', 'us', 70), "
                + "(30, 'Xavier', 'de', 30) AS t(id, name, country, age)");
    }

    @Test
    void splitGeneratesARowPerElementKeepingRowsWithNone() throws Exception {
        // The output column tag takes output 0 of the derivation u_tags, which explodes the split
        // tags into one row per element.
        String split = node("split", "SPLIT", port("P0", "orders"), links("s_", "orders", "P0", "order_id", "tags"),
                inputs("so_", "s_", "order_id") + "," + property("so_tag", "tag", "u_tags", 0),
                "\"properties\":{\"derivations\":[{\"id\":\"u_tags\",\"entity_type\":\"DERIVATION\",\"expression\":\"split(tags, ',')\","
                        + "\"derivation_output_type\":\"OUTPUT\",\"custom_attributes\":{\"mode\":\"SIMPLE\",\"unnest_function\":\"explode\","
                        + "\"unnest_expression\":\"split(tags, ',')\",\"unnest_view_type\":\"OUTER\"}}]}");

        // 'a,b' gives two rows for order 1, and the null tags of order 3 still gives one row with
        // a null tag because the unnest view type is OUTER.
        assertEquals(Set.of("1:a", "1:b", "2:c", "3:null"), view(pipeline(split, orders()), "split", "order_id", "tag"));
    }

    @Test
    void cleanseReplacesTheValuesFoundInTheLookupTable() throws Exception {
        // Only NY and LA have lookup rows, so Paris must come through the cleanse unchanged rather
        // than becoming null.
        String lookupId = TestIwHome.addTable("tx", "city_names", "SELECT * FROM VALUES ('NY', 'New York'), ('LA', 'Los Angeles') AS t(code, full_name)");
        String cleanse = node("cleanse", "CLEANSE", port("P0", "orders"), links("c_", "orders", "P0", "order_id", "city"),
                inputs("co_", "c_", "order_id", "city"),
                String.format("\"properties\":{\"lookups\":[{\"type\":\"LOOKUP_GENERIC\",\"lookup\":{\"entity_type\":\"source\",\"table_id\":\"%s\","
                        + "\"cleanup_column_name\":\"city\",\"lookup_column_name\":\"code\",\"value_column_name\":\"full_name\"}}]}", lookupId));

        assertEquals(Set.of("1:New York", "2:Los Angeles", "3:Paris"), view(pipeline(cleanse, orders()), "cleanse", "order_id", "city"));
    }

    @Test
    void notInKeepsTheOuterRowsWhoseValueTheInnerColumnLacks() throws Exception {
        // Port P0 is the outer side; the inner port P1 supplies the customer ids that cust_id is
        // compared against.
        String notIn = node("in", "IN_NOTIN", port("P0", "orders") + "," + port("P1", "customers"),
                links("n_", "orders", "P0", "order_id", "cust_id") + "," + links("n_", "customers", "P1", "id"), inputs("no_", "n_", "order_id"),
                "\"properties\":{\"outer_port_id\":\"P0\",\"type\":\"NOT_IN\",\"expression\":\"? NOT IN ?\",\"inner_ports\":[{\"inner_port_id\":\"P1\","
                        + "\"conditions\":[{\"outer_column_name\":\"cust_id\",\"inner_column_name\":\"id\"}]}]}");

        // Cust ids 10 and 20 are among customer ids 10, 20 and 30, so only order 3, with cust id
        // 40, is kept.
        assertEquals(Set.of("3"), view(pipeline(notIn, orders(), customers()), "in", "order_id"));
    }

    @Test
    void existsKeepsTheOuterRowsWithAMatchingInnerRow() throws Exception {
        String exists = node("exists", "EXISTS_NOTEXISTS", port("P0", "orders") + "," + port("P1", "customers"),
                links("e_", "orders", "P0", "order_id", "cust_id") + "," + links("e_", "customers", "P1", "id"), inputs("eo_", "e_", "order_id"),
                "\"properties\":{\"outer_port_id\":\"P0\",\"type\":\"EXISTS\",\"expression\":\"cust_id = id\"}");

        // Orders 1 and 2 have cust ids 10 and 20, equal to a customer id; order 3 with 40 has no
        // matching inner row and is dropped.
        assertEquals(Set.of("1", "2"), view(pipeline(exists, orders(), customers()), "exists", "order_id"));
    }

    @Test
    void fuzzyMatchJoinsTheLookupRowsSimilarEnoughWithTheirScore() throws Exception {
        // A third table, read through its own source node names, serves as the lookup side on port
        // P1.
        String namesId = TestIwHome.addTable("tx", "ref_names", "SELECT * FROM VALUES ('John'), ('Smyth') AS t(ref_name)");
        // The score column points at derivation f_score, which has no expression and instead names
        // the match property m1 through reference_match_property_id.
        String fuzzy = node("fuzzy", "FUZZY_MATCH", port("P0", "customers") + "," + port("P1", "names"),
                links("f_", "customers", "P0", "id", "name") + "," + links("f_", "names", "P1", "ref_name"),
                inputs("fo_", "f_", "id", "ref_name") + "," + property("fo_score", "score", "f_score", 0),
                "\"properties\":{\"input_port_id\":\"P0\",\"lookup_port_id\":\"P1\",\"match_properties\":[{\"id\":\"m1\",\"type\":\"FUZZY\","
                        + "\"column_details\":[{\"input_column_name\":\"name\",\"lookup_column_name\":\"ref_name\"}],"
                        + "\"match_attributes\":{\"match_function\":\"LEVENSHTEIN\",\"match_threshold\":{\"high\":0.7}}}],"
                        + "\"derivations\":[{\"id\":\"f_score\",\"entity_type\":\"DERIVATION\",\"derivation_output_type\":\"OUTPUT\","
                        + "\"custom_attributes\":{\"reference_match_property_id\":\"m1\"}}]}");

        // Both matched names score above the 0.7 threshold; the customer with no close enough
        // lookup name keeps its row with null ref_name and score, so unmatched input rows are not
        // dropped.
        assertEquals(Set.of("10:John:0.75", "20:Smyth:0.8", "30:null:null"),
                view(pipeline(fuzzy, customers(), source("names", namesId, "ref_name")), "fuzzy", "id", "ref_name", "score"));
    }

    @Test
    void unpivotGivesARowPerColumnWithItsNameAndValue() throws Exception {
        // quarter and value are outputs 0 and 1 of the single derivation u_d, whose
        // derivation_output_count is 2.
        String unpivot = node("unpivot", "UNPIVOT", port("P0", "orders"), links("u_", "orders", "P0", "order_id", "q1", "q2"),
                inputs("uo_", "u_", "order_id") + "," + property("uo_quarter", "quarter", "u_d", 0) + "," + property("uo_value", "value", "u_d", 1),
                "\"properties\":{\"derivations\":[{\"id\":\"u_d\",\"entity_type\":\"DERIVATION\",\"derivation_output_type\":\"OUTPUT\","
                        + "\"derivation_output_count\":2,\"custom_attributes\":{\"unpivot_columns\":[\"q1\",\"q2\"]}}]}");

        // Three orders times two unpivot columns give six rows, quarter holding the column name
        // and value that column's value for the order.
        assertEquals(Set.of("1:q1:5", "1:q2:6", "2:q1:7", "2:q2:8", "3:q1:1", "3:q2:2"),
                view(pipeline(unpivot, orders()), "unpivot", "order_id", "quarter", "value"));
    }

    @Test
    void pivotAggregatesEachPivotValueIntoItsColumn() throws Exception {
        // The node passes no input column on; all three outputs are derivations: the GROUPBY on
        // country and one PIVOT_OUTPUT per pivot value.
        String pivot = node("pivot", "PIVOT", port("P0", "customers"), links("p_", "customers", "P0", "country", "name", "age"),
                property("po_country", "country", "g_country", 0) + "," + property("po_smith", "smith_age", "v_smith", 0) + ","
                        + property("po_jon", "jon_age", "v_jon", 0),
                "\"pivot_configurations\":{\"pivot_column\":\"name\",\"pivot_values\":[{\"id\":\"smith\",\"value\":\"Smith\"},"
                        + "{\"id\":\"jon\",\"value\":\"Jon\"}]},\"properties\":{\"aggregations\":[{\"id\":\"sum_age\",\"aggregate_column\":\"age\","
                        + "\"aggregate_function\":\"sum\"}],\"derivations\":[{\"id\":\"g_country\",\"entity_type\":\"DERIVATION\",\"expression\":\"country\","
                        + "\"derivation_output_type\":\"OUTPUT\",\"custom_attributes\":{\"derive_type\":\"GROUPBY\",\"mode\":\"SIMPLE\"}},"
                        + pivotOutput("v_smith", "smith") + "," + pivotOutput("v_jon", "jon") + "]}");

        // For 'us' the summed age is 70 under the first pivot value and 10 under the second; 'de'
        // has neither value, so both columns are null.
        assertEquals(Set.of("us:70:10", "de:null:null"), view(pipeline(pivot, customers()), "pivot", "country", "smith_age", "jon_age"));
        // The pivot values are parameters of the node's SQL, not literals in it.
        JobContext jobContext = TestIwHome.newJobContext(JobType.AWB_INTERACTIVE, "sql-job", pipeline(pivot, customers()));
        // The job context is built from the same pipeline JSON as the view above, and initSetup
        // runs on it before getNodeSql is asked for the pivot node's query.
        jobContext.setViewNodeId("pivot");
        PreviewSqlBuilder builder = new PreviewSqlBuilder();
        builder.initSetup(jobContext);
        String sql = builder.getNodeSql(jobContext).getQuery();
        // The query is passed as the failure message, so a failing check prints the whole SQL.
        assertTrue(sql.contains("IN (:p1 AS p0, :p2 AS p1)") && !sql.contains("Smith"), sql);
    }

    @Test
    void lookupGivesEachRowTheValueOfItsFirstMatchingRuleOrTheDefault() throws Exception {
        // Its id is not kept because the lookup node names this table by schema and table name
        // instead of by id.
        TestIwHome.addTable("tx", "age_bands", "SELECT * FROM VALUES ('us', 0, 17, 'minor', 2), ('us', 18, 200, 'adult', 2), "
                + "('us', 60, 200, 'senior', 1), ('fr', 0, 200, 'any', 1) AS t(country, age_from, age_to, band, priority)");
        // A band row matches an input row when its country equals the input country and the input
        // age lies between age_from and age_to.
        String lookup = node("lookup", "LOOKUP", port("P0", "customers"), links("l_", "customers", "P0", "id", "country", "age"),
                inputs("lo_", "l_", "id") + "," + property("lo_band", "band", "l_d", 0),
                "\"properties\":{\"source_type\":\"table\",\"schema_name\":\"tx\",\"table_name\":\"age_bands\",\"priority_column\":\"priority\","
                        + "\"default_value\":\"none\",\"rules\":[{\"type\":\"lookup\",\"input_table_column\":\"country\",\"lookup_table_column\":\"country\"},"
                        + "{\"type\":\"range\",\"input_table_column\":\"age\",\"range_start_column\":\"age_from\",\"range_end_column\":\"age_to\"}],"
                        + "\"derivations\":[{\"id\":\"l_d\",\"entity_type\":\"DERIVATION\",\"derivation_output_type\":\"OUTPUT\"}]}");

        // Customer 10 (us, age 10) matches only minor; customer 20 (us, age 70) matches adult with
        // priority 2 and senior with priority 1 and gets senior; customer 30 ('de') matches
        // nothing and gets the default none.
        assertEquals(Set.of("10:minor", "20:senior", "30:none"), view(pipeline(lookup, customers()), "lookup", "id", "band"));
    }

    /**
     * The rows of the viewed node, each its values of the given columns joined by ':'.
     */
    private static Set<String> view(String pipeline, String nodeId, String... columns) throws Exception {
        // Maps each column name to its values, one list per column, all lists of the same length.
        Map<String, List<String>> data = TestIwHome.view(pipeline, nodeId);
        // The row count comes from the first column given, so at least one column is required;
        // String.valueOf turns null cells into 'null', and collecting into a set drops row order
        // and duplicate rows.
        return IntStream.range(0, data.get(columns[0]).size())
                .mapToObj(i -> Arrays.stream(columns).map(column -> String.valueOf(data.get(column).get(i))).collect(Collectors.joining(":")))
                .collect(Collectors.toSet());
    }

    /** The node after the given source nodes. */
    private static String pipeline(String node, String... sources) {
        // One edge from each source to the node, with both ids read back out of the node JSON
        // fragments.
        String edges = Arrays.stream(sources).map(source -> String.format("{\"from\":\"%s\",\"to\":\"%s\"}", getId(source), getId(node)))
                .collect(Collectors.joining(","));
        // The node strings are members of one JSON object keyed by id, so they are joined with
        // commas inside its braces.
        return String.format("{\"nodes\":{%s,%s},\"pipeline_graph\":[%s]}", String.join(",", sources), node, edges);
    }

    private static String getId(String node) {
        // Each node string begins with its quoted id, e.g. "orders":{... gives orders, so the id
        // is the text from index 1 to the next quote.
        return node.substring(1, node.indexOf('"', 1));
    }

    private static String orders() {
        // The source's output ids become orders_<column>, the same form that links builds as
        // parentId_name.
        return source("orders", ordersId, "order_id", "cust_id", "tags", "city", "q1", "q2");
    }

    private static String customers() {
        return source("customers", customersId, "id", "name", "country", "age");
    }

    /** A source node of a table, whose output columns are named by the node id and column name. */
    private static String source(String id, String tableId, String... names) {
        // Each input column maps to port P0 with id <id>_p_<name>, and each output passes one on
        // as <id>_<name>, e.g. orders_p_city becomes orders_city.
        return node(id, "SOURCE_TABLE", "\"P0\":{\"port_name\":\"P0\"}",
                Arrays.stream(names).map(name -> column(id + "_p_" + name, name, "{\"reference_type\":\"PORT\",\"reference_port_id\":\"P0\"}"))
                        .collect(Collectors.joining(",")),
                inputs(id + "_", id + "_p_", names),
                String.format("\"properties\":{\"entity_type\":\"source\",\"table_id\":\"%s\"}", tableId));
    }

    private static String node(String id, String type, String ports, String inputs, String outputs, String configuration) {
        // The id fills the key, id and name; configuration is inserted unquoted, so it must be one
        // or more complete JSON members such as a properties object.
        return String.format("\"%s\":{\"id\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"input_ports\":{%s},\"input_entities\":[%s],"
                + "\"output_entities\":[%s],%s}", id, id, id, type, ports, inputs, outputs, configuration);
    }

    private static String port(String port, String nodeId) {
        // node_id names the parent node that feeds this port.
        return String.format("\"%s\":{\"port_name\":\"%s\",\"node_id\":\"%s\"}", port, port, nodeId);
    }

    private static String column(String id, String name, String mapping) {
        // mapping is inserted as raw JSON, so it must be a complete object.
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"entity_type\":\"COLUMN\",\"mapping\":%s}", id, name, mapping);
    }

    /** An output column linked to a derivation of the node's properties. */
    private static String property(String id, String name, String derivationId, int index) {
        // reference_index picks one output of a derivation that yields several, as the unpivot's 0
        // and 1.
        return column(id, name, String.format("{\"reference_type\":\"PROPERTY\",\"reference_id\":\"%s\",\"reference_index\":%d}", derivationId, index));
    }

    /** Input columns linked to the output columns of the same names of the parent with the given id. */
    private static String links(String prefix, String parentId, String port, String... names) {
        // Each input column's reference_id is parentId_name, matching the output ids the source
        // helper creates, and goes through the given port.
        return Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"PORT\",\"reference_id\":\"%s_%s\",\"reference_port_id\":\"%s\"}", parentId, name, port)))
                .collect(Collectors.joining(","));
    }

    /** Output columns passing on the node's input columns of the same names. */
    private static String inputs(String prefix, String inputPrefix, String... names) {
        // inputPrefix plus the name must be the id of an input column on the same node, e.g. so_
        // and s_ give so_order_id referencing s_order_id.
        return Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"INPUT\",\"reference_id\":\"%s%s\"}", inputPrefix, name))).collect(Collectors.joining(","));
    }

    private static String pivotOutput(String id, String valueId) {
        // Ties a pivot output to the aggregation sum_age and to one pivot value id, so the output
        // column holds that sum for that value.
        return String.format("{\"id\":\"%s\",\"entity_type\":\"DERIVATION\",\"derivation_output_type\":\"OUTPUT\",\"custom_attributes\":"
                + "{\"derive_type\":\"PIVOT_OUTPUT\",\"mode\":\"SIMPLE\",\"reference_aggregate_id\":\"sum_age\",\"reference_pivot_value_id\":\"%s\"}}", id, valueId);
    }
}
