/*
 * Before any test, a free loopback port is written into the copied conf.properties, a three-row
 * shop.orders table is registered, and main is started and polled until ping answers. After that,
 * base and ordersId hold the server's URL and that table's id for every test. Requests come from
 * sampleRequest, which fills the PIPELINE template with column lists that chain each node's
 * entities to the previous node's. Answers are read through columns, data and rows, which pick
 * values out of result/output_entities. Every request carries a bearer header except the one that
 * checks for 401.
 */
package io.milerix.awb.interactive.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.testsupport.TestIwHome;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the interactive server as main starts it, on a free loopback port of the test IW_HOME,
 * and sends it each request type over HTTP.
 */
class InteractiveServerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Seven placeholders: the source table id, then the input and output column lists of orders,
     * big and target, in that order. The target's outputs end with a ziw_row_id column that the
     * node itself produces.
     */
    private static final String PIPELINE = """
            {"nodes": {
              "orders": {"id": "orders", "name": "orders", "type": "SOURCE_TABLE", "input_ports": {"P0": {"port_name": "P0"}},
                "properties": {"entity_type": "source", "table_id": "%s"},
                "input_entities": [%s], "output_entities": [%s]},
              "big": {"id": "big", "name": "big", "type": "FILTER", "input_ports": {"P0": {"port_name": "P0", "node_id": "orders"}},
                "properties": {"mode": "advanced", "expression": "amount > 50"},
                "input_entities": [%s], "output_entities": [%s]},
              "target": {"id": "target", "name": "target", "type": "TARGET", "input_ports": {"P0": {"port_name": "P0", "node_id": "big"}},
                "properties": {"hive_schema_name": "reports", "hive_table_name": "big_orders", "hdfs_path": "unused",
                               "natural_key": ["order_id"], "sync_type": "OVERWRITE"},
                "input_entities": [%s], "output_entities": [%s,
                  {"id": "to_ziw_row_id", "name": "ziw_row_id", "entity_type": "COLUMN", "mapping": {"reference_type": "NODE_OUTPUT"}}]}},
             "pipeline_graph": [{"from": "orders", "to": "big"}, {"from": "big", "to": "target"}]}
            """;

    /**
     * This maps a column straight from port P0. Only the source node's inputs use it.
     */
    private static final String PORT = "\"reference_type\": \"PORT\", \"reference_port_id\": \"P0\"";
    /**
     * # is replaced with the upstream output prefix and $ with the column name. For f_ and oo_,
     * amount becomes reference_id oo_amount.
     */
    private static final String LINK = "\"reference_type\": \"PORT\", \"reference_id\": \"#$\", \"reference_port_id\": \"P0\"";
    /**
     * This maps an output column to the node's own input column. For the prefix o_, amount refers
     * to o_amount.
     */
    private static final String INPUT = "\"reference_type\": \"INPUT\", \"reference_id\": \"#$\"";

    private static String base;
    private static String ordersId;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Binding port 0 asks the system for a free port. The socket is closed at once so the
        // server can take that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path conf = TestIwHome.getHome().resolve("conf/conf.properties");
        String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
        // The port must be in the file before main reads the configuration.
        Files.write(conf, text.replaceAll("DT_PORT=\\d+", "DT_PORT=" + port).getBytes(StandardCharsets.UTF_8));
        // Amounts are 120, 80 and 45, so the filter amount > 50 keeps orders 1 and 2.
        ordersId = TestIwHome.addTable("shop", "orders", "SELECT * FROM VALUES (1, 'north', 120), (2, 'south', 80), (3, 'north', 45) "
                + "AS t(order_id, region, amount)");

        InteractiveServer.main(new String[0]);
        base = "http://127.0.0.1:" + port + InteractiveServer.basePath;
        // This polls up to 100 times, 200 ms apart, or about 20 seconds. If the server never
        // answers, the tests fail on their own requests.
        for (int i = 0; i < 100 && !ping(); i++) {
            Thread.sleep(200);
        }
    }

    @Test
    void pingAndMetricsAnswer() throws Exception {
        assertEquals("{ \"r\" : \"pong 4.0!\" }", send(get("/api/builder/pipeline/ping")).body());
        assertTrue(send(get("/metrics")).body().contains("dt_view_node_data_requests"));
    }

    @Test
    void viewOfTheTargetGivesItsRowsWithTheirRowIdsAndSchemaItsColumns() throws Exception {
        // the UDFs of the row ids come from the executor configs the request builds
        JobConf.getInstance().setExecutorConfigs(null);
        // A view of the target runs the whole chain: source, filter, then target.
        JsonNode view = post("/api/builder/pipeline/node/data", sampleRequest(ordersId, "target"));

        assertEquals(List.of("1:north:120", "2:south:80"), rows(view, "order_id", "region", "amount"));
        // Two rows give two distinct row ids.
        assertEquals(2, Set.copyOf(data(view, "ziw_row_id")).size());
        assertTrue(JobConf.getInstance().getExecutorConfigs().getUdfStatements().stream().anyMatch(s -> s.contains(" iwrowid ")));

        // A schema request of the filter node gives Spark's type names and no rows.
        JsonNode schema = post("/api/builder/pipeline/node/schema", sampleRequest(ordersId, "big"));
        assertEquals("{\"order_id\":\"int\",\"region\":\"string\",\"amount\":\"int\"}", types(schema));
        assertEquals(0, schema.at("/result/row_count").asInt());
    }

    /**
     * A view keeps the sample of the source; a refresh with a new sampling version samples the
     * source again.
     */
    @Test
    void refreshTakesTheNewRowsOfTheSourceIntoItsSample() throws Exception {
        // A separate table gets its own pipeline id, because sampleRequest derives the id from the
        // table id.
        String tableId = TestIwHome.addTable("shop", "refunds", "SELECT * FROM VALUES (1, 'north', 10) AS t(order_id, region, amount)");
        ObjectNode request = sampleRequest(tableId, "orders");
        assertEquals(List.of("1:north:10"), rows(post("/api/builder/pipeline/node/data", request), "order_id", "region", "amount"));
        TestIwHome.spark().sql("INSERT INTO shop.refunds VALUES (2, 'south', 20)");
        // The new row does not appear, because the second view reads the sample taken by the
        // first.
        assertEquals(1, data(post("/api/builder/pipeline/node/data", request), "order_id").size());

        ((ObjectNode) request.at("/pipeline_spec/nodes/orders/properties")).putObject("sampling_configuration").put("version", 2);
        JsonNode refresh = post("/api/builder/pipeline/refreshSampleData", request);

        // The whole response is the failure message, so any error shows up in the test report.
        assertTrue(refresh.get("errors").isNull(), refresh.toString());
        assertEquals(List.of("1:north:10", "2:south:20"), rows(post("/api/builder/pipeline/node/data", request), "order_id", "region", "amount"));
    }

    @Test
    void validationGivesTheErrorsOfABadPipelineAndNoneOfAGoodOne() throws Exception {
        // With no node id, the request covers the whole pipeline.
        ObjectNode request = sampleRequest(ordersId, null);
        assertTrue(post("/api/builder/pipeline/validate", request).get("errors").isNull());

        // The misspelled column is swapped into the expression by text replacement on the
        // serialized spec, which is then parsed again.
        request.set("pipeline_spec", MAPPER.readTree(request.get("pipeline_spec").toString().replace("amount > 50", "amout > 50")));
        JsonNode error = post("/api/builder/pipeline/validate", request).at("/errors/0");

        assertEquals("big", error.get("error_node_id").asText());
        // The error points at the property path within the node, not only at the node.
        assertEquals("properties.expression", error.get("error_property").asText());
        assertTrue(error.get("error_message").asText().contains("amout"), error.toString());
    }

    /**
     * The query comes from the HIVE engine's handler whatever the request's engine; it is the
     * node's SQL as the request's engine translates it.
     */
    @Test
    void nodeSqlGivesAQuery() throws Exception {
        JsonNode response = post("/api/builder/pipeline/node/query", sampleRequest(ordersId, "big"));
        assertTrue(response.get("errors").isNull(), response.toString());
        // The table is named with backticks in the generated query.
        assertTrue(response.at("/result/query").asText().contains("FROM `shop`.`orders`"), response.toString());
    }

    /**
     * The table sample and a SQL import come after a request whose pipeline has an edge to no node.
     */
    @Test
    void tableSampleGivesTheRowsOfTheTable() throws Exception {
        ObjectNode bad = sampleRequest(ordersId, null);
        ((ArrayNode) bad.at("/pipeline_spec/pipeline_graph")).addObject().put("from", "big").put("to", "ghost");
        assertTrue(post("/api/builder/pipeline/validate", bad).toString().contains("ghost"));

        // A GET with no body. No filter applies, so all three rows come back.
        JsonNode sample = MAPPER.readTree(send(get("/api/builder/pipeline/sample/table/" + ordersId)).body());
        assertEquals(List.of("1:north:120", "2:south:80", "3:north:45"), rows(sample, "order_id", "region", "amount"));
        ObjectNode request = MAPPER.createObjectNode().put("pipeline_id", "p2");
        request.putObject("import_model").put("imported_sql", "SELECT * FROM shop.orders");
        assertEquals("MAPPINGS", post("/import/etl/sql", request).at("/data/processing_stage").asText());
    }

    /**
     * The pipeline of the import previews, under one pipeline id, the rows of each value of its
     * parameter.
     */
    @Test
    void sqlImportGivesTheTableMappingsThenThePipeline() throws Exception {
        ObjectNode request = MAPPER.createObjectNode().put("pipeline_id", "p1");
        // $region stays a parameter of the imported pipeline rather than being given a value here.
        request.putObject("import_model").put("imported_sql", "SELECT region, SUM(amount) AS total FROM shop.orders WHERE region = $region GROUP BY region");
        ObjectNode model = (ObjectNode) post("/import/etl/sql", request).get("data");
        assertEquals("MAPPINGS", model.get("processing_stage").asText());
        JsonNode mapping = model.at("/mappings/0");
        assertEquals("shop.orders", mapping.at("/recommendation/original_schema_name").asText() + "."
                + mapping.at("/recommendation/original_table_name").asText());

        ((ObjectNode) mapping).putObject("to_entity_id").put("$type", "table").put("$value", ordersId);
        model.put("processing_stage", "PIPELINE");
        // Sending the model back at stage PIPELINE turns the mappings into a pipeline model.
        JsonNode pipeline = post("/import/etl/sql", request.set("import_model", model)).at("/data/pipeline/model");

        List<String> nodes = new ArrayList<>();
        pipeline.get("nodes").fieldNames().forEachRemaining(nodes::add);
        // Node ids follow their position in the pipeline, from source to target.
        assertEquals(List.of("SOURCE_TABLE_0", "FILTER_1", "AGGREGATE_2", "TARGET_3"), nodes);
        assertEquals(ordersId, pipeline.at("/nodes/SOURCE_TABLE_0/properties/table_id").asText());
        assertEquals("region = $region", pipeline.at("/nodes/FILTER_1/properties/expression").asText());

        // The same pipeline id p1 is used for both parameter values below.
        ObjectNode view = sampleRequest(ordersId, "AGGREGATE_2").put("pipeline_id", "p1").set("pipeline_spec", pipeline);
        for (String region : List.of("north", "south")) {
            // putArray replaces the previous parameter list, so each pass sends one value, quoted
            // as a SQL string.
            view.putArray("pipeline_parameters").addObject().put("name", "region").put("value", "'" + region + "'");
            JsonNode rows = post("/api/builder/pipeline/node/data", view);
            // north sums 120 and 45 to 165. south has the single order of 80.
            assertEquals(List.of(region + ":" + (region.equals("north") ? 165 : 80)), rows(rows, "region", "total"), rows.toString());
        }
        view.remove("pipeline_parameters");
        // Without parameter values, the view answers with an error in its body instead of rows.
        String missing = post("/api/builder/pipeline/node/data", view).at("/errors/0/error_message").asText();
        assertTrue(missing.contains("i.substitute"), missing);
    }

    @Test
    void requestsTheServerRefuses() throws Exception {
        String rewrite = post("/api/builder/pipeline/rewrite", sampleRequest(ordersId, "big")).at("/errors/0/error_message").asText();
        assertTrue(rewrite.contains("illegal request type"), rewrite);

        // This is built without get(), so it carries no Authorization header.
        HttpResponse<String> anonymous = send(HttpRequest.newBuilder(URI.create(base + "/api/builder/pipeline/node/data"))
                .POST(HttpRequest.BodyPublishers.ofString("{}")).header("Content-Type", "application/json"));
        assertEquals(401, anonymous.statusCode());

        HttpResponse<String> malformed = send(request("/api/builder/pipeline/node/data", "{\"pipeline_spec\": "));
        // A truncated body still gets status 200. The parse failure is reported in the errors
        // list.
        assertEquals(200, malformed.statusCode());
        assertTrue(MAPPER.readTree(malformed.body()).at("/errors/0/error_message").asText().contains("JsonEOFException"), malformed.body());
    }

    private static ObjectNode sampleRequest(String tableId, String nodeId) throws Exception {
        // The lists chain the nodes: each node's inputs refer to the previous node's outputs, and
        // its outputs refer to its own inputs.
        String pipeline = String.format(PIPELINE, tableId, entities("o_", PORT), entities("oo_", INPUT.replace("#", "o_")),
                entities("f_", LINK.replace("#", "oo_")), entities("fo_", INPUT.replace("#", "f_")),
                entities("t_", LINK.replace("#", "fo_")), entities("to_", INPUT.replace("#", "t_")));
        // Ids derived from the table id give each table its own pipeline. A null node id is sent
        // as JSON null.
        ObjectNode request = MAPPER.createObjectNode().put("pipeline_id", "p_" + tableId).put("job_id", "j_" + tableId)
                .put("batch_engine", "SPARK").put("node_id", nodeId).put("limit", 10);
        request.set("pipeline_spec", MAPPER.readTree(pipeline));
        return request;
    }

    /**
     * The columns order_id, region and amount, each with the mapping given ($ stands for the
     * column's name).
     */
    private static String entities(String prefix, String mapping) {
        // Gives three column objects joined by commas, ready for a placeholder of PIPELINE.
        return Stream.of("order_id", "region", "amount").map(name -> String.format(
                "{\"id\": \"%s%s\", \"name\": \"%s\", \"entity_type\": \"COLUMN\", \"mapping\": {%s}}", prefix, name, name,
                mapping.replace("$", name))).collect(Collectors.joining(", "));
    }

    private static boolean ping() {
        try {
            return send(get("/api/builder/pipeline/ping")).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static HttpRequest.Builder get(String path) {
        // Every request built from here carries the bearer header. Without a POST, the builder
        // sends a GET.
        return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer test");
    }

    private static HttpRequest.Builder request(String path, String body) {
        return get(path).POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json");
    }

    private static JsonNode post(String path, JsonNode body) throws Exception {
        return MAPPER.readTree(send(request(path, body.toString())).body());
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A request can wait up to five minutes, since a view may have to run Spark jobs.
        return CLIENT.send(request.timeout(Duration.ofMinutes(5)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The output columns of the answer by name. */
    private static Map<String, JsonNode> columns(JsonNode response) {
        // Insertion order is kept. A repeated column name keeps only the last column with that
        // name.
        Map<String, JsonNode> columns = new LinkedHashMap<>();
        response.at("/result/output_entities").forEach(column -> columns.put(column.get("name").asText(), column));
        return columns;
    }

    private static List<String> data(JsonNode response, String column) {
        List<String> values = new ArrayList<>();
        // A column name absent from the answer throws a NullPointerException here.
        columns(response).get(column).get("data").forEach(value -> values.add(value.asText()));
        return values;
    }

    /** The rows of the answer, sorted, each the values of the columns joined by ":". */
    private static List<String> rows(JsonNode response, String... names) {
        // The first column's value count sets the number of rows. For example, values 1, north and
        // 120 join to "1:north:120". Sorting makes the server's row order irrelevant.
        return IntStream.range(0, data(response, names[0]).size())
                .mapToObj(i -> Arrays.stream(names).map(name -> data(response, name).get(i)).collect(Collectors.joining(":")))
                .sorted().collect(Collectors.toList());
    }

    private static String types(JsonNode response) {
        ObjectNode types = MAPPER.createObjectNode();
        // Reads data_type for each of the three columns into a JSON object, in a fixed order, so
        // it can be compared as one string.
        List.of("order_id", "region", "amount").forEach(name -> types.put(name, columns(response).get(name).get("data_type").asText()));
        return types.toString();
    }
}
