/*
 * Imports SQL through SQLImportJobDriver and checks the pipeline model it returns. storeTables()
 * fills TABLE_IDS once before the tests: retail and sales_mart tables exist only as table
 * documents with columns, while shop tables are Spark tables with rows. importSql() runs the two
 * request rounds through run() and fills each mapping's to_entity_id from TABLE_IDS between them.
 * The helpers reduce the returned JSON to lists and maps. The shop tests also run the model
 * through TestIwHome.view and compare its rows with Spark running the same SQL.
 */
package io.milerix.awb.sqlimport.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.milerix.awb.dispatcher.job.JobFactory;
import io.milerix.awb.driver.impl.SQLImportJobDriver;
import io.milerix.awb.sdk.job.interactive.RequestType;
import io.milerix.awb.testsupport.TestIwHome;
import io.milerix.awb.utils.ResourceUtils;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;
import io.milerix.metadata.pipeline.interactive.request.dto.GetSQLImportRequest;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Imports SQL as SQLImportJobDriver runs it for a GET_SQL request: round one gives the table
 * mappings and parameters, round two gets that model back with the table ids filled in and gives
 * the pipeline, whose nodes view the rows of the SQL.
 */
class ImportHandlerTest {

    /**
     * One mapper, shared for building requests and reading results.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Maps "schema.table" to a table id; importSql fails any test whose SQL maps a table missing
     * here.
     */
    private static final Map<String, String> TABLE_IDS = new HashMap<>();

    @BeforeAll
    static void storeTables() {
        // Has to come before the repository and Spark calls below.
        TestIwHome.init();
        // Metadata-only tables with column names and no rows, so tests on them can check only the
        // model.
        saveTable("retail.orders", "order_id", "customer_id", "amount", "status", "order_date", "product_id");
        saveTable("retail.customers", "customer_id", "region", "first_name", "last_name", "status", "tier", "age", "phone", "signup_date");
        saveTable("retail.orders_2020", "order_id", "customer_id", "amount");
        saveTable("retail.orders_2021", "order_id", "customer_id", "amount");
        saveTable("retail.refunds", "customer_id");
        saveTable("retail.products", "product_id", "product_name");
        saveTable("retail.gold_customers", "customer_id");
        saveTable("sales_mart.customer_revenue", "customer_id", "region", "total_amount", "order_count");
        // The shop tables hold rows for the view comparisons. Shipped amounts per customer: 10 has
        // 50+80=130, 11 has 120, 12 has 0 and 13 has 90+20=110.
        TABLE_IDS.put("shop.orders", TestIwHome.addTable("shop", "orders", "SELECT * FROM VALUES (1, 10, 50, 'SHIPPED'), "
                + "(2, 10, 80, 'SHIPPED'), (3, 11, 30, 'OPEN'), (4, 11, 120, 'SHIPPED'), (5, 12, 0, 'SHIPPED'), (6, 13, 90, 'SHIPPED'), "
                + "(7, 13, 20, 'SHIPPED') AS t(order_id, customer_id, amount, status)"));
        TABLE_IDS.put("shop.customers", TestIwHome.addTable("shop", "customers",
                "SELECT * FROM VALUES (10, 'north'), (11, 'south'), (12, 'north'), (13, 'east') AS t(customer_id, region)"));
        // Customer 99 has a refund but no orders.
        TABLE_IDS.put("shop.refunds", TestIwHome.addTable("shop", "refunds", "SELECT * FROM VALUES (10), (12), (99) AS t(customer_id)"));
    }

    /**
     * An inner join, WHERE, GROUP BY and HAVING become a chain of nodes. $start_date turns into a
     * pipeline parameter, and HAVING is carried as a derived boolean that a second filter tests.
     */
    @Test
    void insertSelectBecomesJoinFilterAggregateHavingAndAppendingTarget() throws Exception {
        JsonNode data = importSql("INSERT INTO sales_mart.customer_revenue\n"
                + "SELECT c.customer_id, c.region, SUM(o.amount) AS total_amount, COUNT(o.order_id) AS order_count\n"
                + "FROM retail.orders o INNER JOIN retail.customers c ON o.customer_id = c.customer_id\n"
                + "WHERE o.status = 'SHIPPED' AND o.order_date >= $start_date\n"
                + "GROUP BY c.customer_id, c.region HAVING SUM(o.amount) > 100");
        // The $-prefixed name in the SQL becomes the only pipeline parameter.
        assertEquals("[{\"name\":\"start_date\"}]", data.at("/pipeline/pipeline_parameters").toString());
        JsonNode model = data.at("/pipeline/model");
        // Node ids are numbered in creation order, and the second source is created after the join
        // that takes it.
        assertEquals(List.of("SOURCE_TABLE_0", "JOIN_1", "SOURCE_TABLE_2", "FILTER_3", "AGGREGATE_4", "FILTER_5", "TARGET_6"), nodeIds(model));
        assertEquals(List.of("SOURCE_TABLE_0>JOIN_1", "SOURCE_TABLE_2>JOIN_1", "JOIN_1>FILTER_3", "FILTER_3>AGGREGATE_4",
                "AGGREGATE_4>FILTER_5", "FILTER_5>TARGET_6"), edges(model));
        JsonNode nodes = model.get("nodes");
        assertEquals(TABLE_IDS.get("retail.orders"), nodes.at("/SOURCE_TABLE_0/properties/table_id").asText());
        assertEquals("orders", nodes.at("/SOURCE_TABLE_0/datalake_table_name").asText());
        assertEquals("INNER", nodes.at("/JOIN_1/properties/right_ports/0/type").asText());
        // The right side's customer_id gets its alias c as suffix, so the two join columns keep
        // distinct names.
        assertEquals("customer_id = customer_id__c", nodes.at("/JOIN_1/properties/right_ports/0/expression").asText());
        assertEquals("status = 'SHIPPED' AND order_date >= $start_date", nodes.at("/FILTER_3/properties/expression").asText());
        // Group keys pass through as derivations of their own name; HAVING becomes
        // temp_having_condition, which FILTER_5 then tests.
        assertEquals(Map.of("customer_id__c", "customer_id__c", "region", "region", "total_amount", "SUM(amount)",
                "order_count", "COUNT(order_id)", "temp_having_condition", "SUM(amount) > 100"),
                derivations(nodes.at("/AGGREGATE_4/properties/derivations")));
        assertEquals("temp_having_condition = true", nodes.at("/FILTER_5/properties/expression").asText());
        // the target table exists, so the insert appends to it
        JsonNode target = nodes.at("/TARGET_6/properties");
        assertEquals("sales_mart.customer_revenue", target.get("hive_schema_name").asText() + "." + target.get("hive_table_name").asText());
        assertEquals("APPEND", target.get("sync_type").asText());
        // reference_table_id ties the target to the stored table document.
        assertEquals(TABLE_IDS.get("sales_mart.customer_revenue"), target.get("reference_table_id").asText());
    }

    @Test
    void createTableAsSelectDerivesFiltersAndKeepsDistinctRows() throws Exception {
        // The leading newline and trailing semicolon are part of the input.
        JsonNode data = importSql("\nCREATE TABLE analytics.active_customers AS\n"
                + "SELECT DISTINCT customer_id, UPPER(TRIM(first_name)) || ' ' || UPPER(TRIM(last_name)) AS full_name,\n"
                + "CASE WHEN status = 'A' THEN 'ACTIVE' ELSE 'INACTIVE' END AS status_desc,\n"
                + "CAST(age AS INTEGER) AS age_int, SUBSTRING(phone FROM 1 FOR 3) AS area_code\n"
                + "FROM retail.customers WHERE signup_date BETWEEN '2020-01-01' AND '2020-12-31';\n");
        JsonNode model = data.at("/pipeline/model");
        assertEquals(List.of("SOURCE_TABLE_0", "DERIVE_1", "FILTER_2", "DISTINCT_3", "TARGET_4"), nodeIds(model));
        assertEquals(List.of("SOURCE_TABLE_0>DERIVE_1", "DERIVE_1>FILTER_2", "FILTER_2>DISTINCT_3", "DISTINCT_3>TARGET_4"), edges(model));
        JsonNode nodes = model.get("nodes");
        assertEquals(TABLE_IDS.get("retail.customers"), nodes.at("/SOURCE_TABLE_0/properties/table_id").asText());
        // || is rewritten to nested concat calls with an empty middle argument. TRIM becomes trim,
        // INTEGER becomes int, and SUBSTRING FROM 1 FOR 3 becomes substring(phone,1,3). A derive
        // node holds derivations at node level, unlike the aggregate.
        assertEquals(Map.of("full_name", "concat(concat(UPPER(trim(first_name)),'',' '),'',UPPER(trim(last_name)))",
                "status_desc", "CASE WHEN status = 'A' THEN 'ACTIVE' ELSE 'INACTIVE' END",
                "age_int", "CAST(age AS int)", "area_code", "substring(phone,1,3)"),
                derivations(nodes.at("/DERIVE_1/derivations")));
        // BETWEEN comes out in lower case.
        assertEquals("signup_date between '2020-01-01' and '2020-12-31'", nodes.at("/FILTER_2/properties/expression").asText());
        // The distinct node keeps the select list in its order.
        assertEquals(List.of("customer_id", "full_name", "status_desc", "age_int", "area_code"), names(nodes.at("/DISTINCT_3/output_entities")));
        assertEquals("analytics", nodes.at("/TARGET_4/properties/hive_schema_name").asText());
        assertEquals("active_customers", nodes.at("/TARGET_4/properties/hive_table_name").asText());
        // A table made by CREATE TABLE is overwritten, whereas the insert into an existing table
        // above appends.
        assertEquals("OVERWRITE", nodes.at("/TARGET_4/properties/sync_type").asText());
    }

    @Test
    void withItemsFeedAnInSubqueryAndTheirNamesStayInTheirRequest() throws Exception {
        JsonNode model = importSql("WITH recent_orders AS (\n"
                + "  SELECT order_id, customer_id, amount FROM retail.orders WHERE order_date >= '2021-01-01'),\n"
                + "gold_customers AS (SELECT customer_id FROM retail.customers WHERE tier = 'GOLD')\n"
                + "SELECT r.order_id, r.customer_id, r.amount FROM recent_orders r\n"
                + "WHERE r.customer_id IN (SELECT customer_id FROM gold_customers)").at("/pipeline/model");
        // recent_orders gives SOURCE_TABLE_0 and its WHERE filter FILTER_1, and gold_customers
        // gives SOURCE_TABLE_3 and FILTER_4. Each item's pass-through filter comes after its WHERE
        // filter.
        assertEquals(List.of("SOURCE_TABLE_0", "FILTER_1", "FILTER_2", "SOURCE_TABLE_3", "FILTER_4", "FILTER_5", "IN_NOTIN_6", "TARGET_7"),
                nodeIds(model));
        // The subquery side's edge into IN_NOTIN_6 is listed before the outer side's.
        assertEquals(List.of("SOURCE_TABLE_0>FILTER_1", "FILTER_1>FILTER_2", "SOURCE_TABLE_3>FILTER_4", "FILTER_4>FILTER_5",
                "FILTER_5>IN_NOTIN_6", "FILTER_2>IN_NOTIN_6", "IN_NOTIN_6>TARGET_7"), edges(model));
        JsonNode nodes = model.get("nodes");
        // each WITH item ends in a pass-through filter that keeps its select list
        assertEquals("{}", nodes.at("/FILTER_2/properties").toString());
        assertEquals(List.of("order_id", "customer_id", "amount"), names(nodes.at("/FILTER_2/output_entities")));
        assertEquals(List.of("customer_id"), names(nodes.at("/FILTER_5/output_entities")));
        // The subquery column takes the WITH item's name as suffix.
        assertEquals("customer_id IN customer_id__gold_customers", nodes.at("/IN_NOTIN_6/properties/expression").asText());
        // P0 takes the outer rows, and P1 the subquery's.
        assertEquals(Map.of("P0", "FILTER_2", "P1", "FILTER_5"), ports(nodes.get("IN_NOTIN_6")));

        // a later request reads the table of that name, not the earlier WITH item
        model = importSql("WITH recent AS (SELECT customer_id FROM retail.orders)\n"
                + "SELECT customer_id FROM retail.gold_customers").at("/pipeline/model");
        // The WITH item the query never reads still yields its source and filter, but no edge
        // leads from them to the target.
        assertEquals(List.of("SOURCE_TABLE_0", "FILTER_1", "SOURCE_TABLE_2", "TARGET_3"), nodeIds(model));
        assertEquals(TABLE_IDS.get("retail.gold_customers"), model.at("/nodes/SOURCE_TABLE_2/properties/table_id").asText());
        assertEquals(List.of("SOURCE_TABLE_0>FILTER_1", "SOURCE_TABLE_2>TARGET_3"), edges(model));
    }

    @Test
    void unionAllMatchesTheColumnsOfBothSelects() throws Exception {
        JsonNode model = importSql("SELECT order_id, customer_id, amount FROM retail.orders_2020\n"
                + "UNION ALL SELECT order_id, customer_id, amount FROM retail.orders_2021").at("/pipeline/model");
        assertEquals(List.of("SOURCE_TABLE_0", "UNION_1", "SOURCE_TABLE_2", "TARGET_3"), nodeIds(model));
        assertEquals(List.of("SOURCE_TABLE_0>UNION_1", "SOURCE_TABLE_2>UNION_1", "UNION_1>TARGET_3"), edges(model));
        JsonNode union = model.at("/nodes/UNION_1");
        // UNION ALL sets union_type to ALL.
        assertEquals("ALL", union.at("/properties/union_type").asText());
        assertEquals(Map.of("P0", "SOURCE_TABLE_0", "P1", "SOURCE_TABLE_2"), ports(union));
        // The first derivation pairs the first column of each side; the second side's column gets
        // its table name as suffix.
        assertEquals(List.of("order_id", "order_id__orders_2021"),
                names(union.at("/properties/derivations/0/custom_attributes/input_columns"), "column_name"));
        // The output columns take the first select's names.
        assertEquals(List.of("order_id", "customer_id", "amount"), names(union.get("output_entities")));
    }

    @Test
    void leftJoinWithWindowFunctionAndOrderBy() throws Exception {
        JsonNode model = importSql("SELECT o.order_id, p.product_name,\n"
                + "ROW_NUMBER() OVER (PARTITION BY o.customer_id ORDER BY o.amount DESC) AS rn\n"
                + "FROM retail.orders o LEFT JOIN retail.products p ON o.product_id = p.product_id ORDER BY o.order_id")
                .at("/pipeline/model");
        // ORDER BY yields no node, and the window function gets a derive after the join.
        assertEquals(List.of("SOURCE_TABLE_0", "JOIN_1", "SOURCE_TABLE_2", "DERIVE_3", "TARGET_4"), nodeIds(model));
        assertEquals(List.of("SOURCE_TABLE_0>JOIN_1", "SOURCE_TABLE_2>JOIN_1", "JOIN_1>DERIVE_3", "DERIVE_3>TARGET_4"), edges(model));
        JsonNode nodes = model.get("nodes");
        assertEquals("LEFT OUTER", nodes.at("/JOIN_1/properties/right_ports/0/type").asText());
        // The right column takes the alias p as suffix.
        assertEquals("product_id = product_id__p", nodes.at("/JOIN_1/properties/right_ports/0/expression").asText());
        // The o. qualifiers are dropped inside the window spec.
        assertEquals(Map.of("rn", "ROW_NUMBER() OVER (PARTITION BY customer_id ORDER BY amount DESC)"),
                derivations(nodes.at("/DERIVE_3/derivations")));
        // Only the first three output entities are compared, because the target lists further
        // columns after the select list.
        assertEquals(List.of("order_id", "product_name", "rn"), names(nodes.at("/TARGET_4/output_entities")).subList(0, 3));
    }

    @Test
    void notExistsSubqueryFollowsTheFilterItIsJoinedTo() throws Exception {
        JsonNode model = importSql("SELECT o.order_id FROM retail.orders o WHERE o.status = 'OPEN'\n"
                + "AND NOT EXISTS (SELECT * FROM retail.refunds r WHERE r.customer_id = o.customer_id)").at("/pipeline/model");
        // The outer WHERE is split: status = 'OPEN' stays in FILTER_1, and NOT EXISTS becomes its
        // own node.
        assertEquals(List.of("SOURCE_TABLE_0", "FILTER_1", "SOURCE_TABLE_2", "EXISTS_NOTEXISTS_3", "TARGET_4"), nodeIds(model));
        JsonNode exists = model.at("/nodes/EXISTS_NOTEXISTS_3");
        // The filtered outer rows enter P0, and the subquery's table enters P1.
        assertEquals(Map.of("P0", "FILTER_1", "P1", "SOURCE_TABLE_2"), ports(exists));
        assertEquals("NOT EXISTS", exists.at("/properties/type").asText());
        // Columns of the subquery side take the alias r as suffix, while the outer column keeps
        // its name.
        assertEquals("customer_id__r = customer_id", exists.at("/properties/expression").asText());
        assertEquals("status = 'OPEN'", model.at("/nodes/FILTER_1/properties/expression").asText());
    }

    @Test
    void importedTargetViewsTheRowsOfTheSql() throws Exception {
        // From the shop rows, the shipped sums are 130, 120, 0 and 110 for customers 10 to 13;
        // HAVING > 100 keeps 10, 11 and 13, with counts 2, 1 and 2.
        String select = "SELECT c.customer_id, c.region, SUM(o.amount) AS total_amount, COUNT(o.order_id) AS order_count\n"
                + "FROM shop.orders o INNER JOIN shop.customers c ON o.customer_id = c.customer_id\n"
                + "WHERE o.status = 'SHIPPED' GROUP BY c.customer_id, c.region HAVING SUM(o.amount) > 100";
        // Both sides should give 10|north|130|2, 11|south|120|1 and 13|east|110|2. The view's
        // customer column is customer_id__c, named after the join alias.
        JsonNode model = importSql("INSERT INTO shop.customer_revenue\n" + select).at("/pipeline/model");
        // the target is SCD_1: of the audit columns the import lists, those of SCD_2 are not written
        assertEquals(sparkRows(select), viewRows(model, "TARGET_6", "customer_id__c", "region", "total_amount", "order_count"));
    }

    @Test
    void existsSubqueryOfSelectOneKeepsTheRowsWithAMatch() throws Exception {
        String sql = "SELECT t.customer_id, t.amount\n"
                + "FROM (SELECT customer_id, amount FROM shop.orders WHERE amount > 0) t\n"
                + "WHERE EXISTS (SELECT 1 FROM shop.refunds r WHERE r.customer_id = t.customer_id)\nORDER BY t.amount DESC";
        // Customers 10 and 12 have refunds, but 12's only order has amount 0 and fails amount > 0.
        // Both sides therefore give 10|50 and 10|80, and the ORDER BY does not matter because both
        // lists are sorted.
        JsonNode model = importSql(sql).at("/pipeline/model");
        assertEquals(sparkRows(sql), viewRows(model, "EXISTS_NOTEXISTS_4", "customer_id", "amount"));
    }

    @Test
    void notBetweenFilterKeepsTheRowsOutsideTheRange() throws Exception {
        // The amounts are 50, 80, 30, 120, 0, 90 and 20. BETWEEN is inclusive, so only orders 4, 5
        // and 7 (amounts 120, 0 and 20) stay.
        String sql = "SELECT order_id, amount FROM shop.orders WHERE amount NOT BETWEEN 30 AND 90";
        JsonNode model = importSql(sql).at("/pipeline/model");
        assertEquals(sparkRows(sql), viewRows(model, filter(model), "order_id", "amount"));
    }

    @Test
    void withWhoseBodyIsAUnionAndWhereOfABareBooleanImport() throws Exception {
        // A WITH item read by the first branch of a UNION ALL.
        JsonNode model = importSql("WITH r AS (SELECT order_id, customer_id, amount FROM retail.orders_2020)\n"
                + "SELECT order_id, customer_id, amount FROM r UNION ALL SELECT order_id, customer_id, amount FROM retail.orders_2021")
                .at("/pipeline/model");
        assertTrue(nodeIds(model).stream().anyMatch(id -> id.startsWith("UNION_")));
        // Each WHERE text comes back unchanged in the filter, a bare TRUE included.
        for (String where : List.of("status = 'OPEN' AND TRUE", "TRUE")) {
            model = importSql("SELECT order_id FROM retail.orders WHERE " + where).at("/pipeline/model");
            assertEquals(where, model.at("/nodes/" + filter(model) + "/properties/expression").asText());
        }
    }

    @Test
    void groupKeyInARollupOrByPositionIsNotAlsoAnAggregate() throws Exception {
        // The same key expression is grouped once inside ROLLUP and once by select position 1.
        for (String groupBy : List.of("ROLLUP(o.customer_id + o.amount)", "1")) {
            JsonNode model = importSql("SELECT o.customer_id + o.amount AS k, SUM(o.amount) AS total FROM shop.orders o GROUP BY " + groupBy)
                    .at("/pipeline/model");
            // Exactly two derivations: k keeps the key expression and does not turn into an extra
            // aggregate. groupBy labels the failing case.
            assertEquals(Map.of("k", "customer_id + amount", "total", "SUM(amount)"),
                    derivations(model.at("/nodes/AGGREGATE_1/properties/derivations")), groupBy);
        }
    }

    @Test
    void modelThatHoldsAPipelineIsAnsweredAtItsStage() throws Exception {
        // The finished round-two data, sent back with stage IMPORTED_SQL as if it were new.
        ObjectNode data = (ObjectNode) importSql("SELECT order_id FROM retail.orders WHERE status = 'OPEN'");
        data.put("processing_stage", "IMPORTED_SQL");
        JsonNode response = run(data);
        assertNull(response.get("errors"));
        // Same nodes as the pipeline already held.
        assertEquals(nodeIds(data.at("/pipeline/model")), nodeIds(response.at("/data/pipeline/model")));
    }

    @Test
    void mappingsSentBackAtTheirStageGiveThePipeline() throws Exception {
        // Mappings sent back with stage MAPPINGS still give a pipeline.
        assertEquals(List.of("SOURCE_TABLE_0", "TARGET_1"), nodeIds(importSql("SELECT order_id FROM retail.orders", "MAPPINGS").at("/pipeline/model")));
    }

    @Test
    void sqlThatDoesNotParseIsReportedAsAnError() throws Exception {
        // SELEC is misspelled so that parsing fails.
        JsonNode response = run(MAPPER.createObjectNode().put("imported_sql", "SELEC order_id FROM retail.orders"));
        assertTrue(response.at("/errors/0/error_message").asText().contains("SqlParseException"));
        // The stage stays IMPORTED_SQL, and no mappings are given.
        assertEquals("IMPORTED_SQL", response.at("/data/processing_stage").asText());
        assertTrue(response.at("/data/mappings").isMissingNode());
    }

    private static JsonNode importSql(String sql) throws Exception {
        // PIPELINE is the stage sent in the second round by default.
        return importSql(sql, "PIPELINE");
    }

    /**
     * Runs both rounds, the second at the given stage, and returns the data of the second; every
     * table the first round maps must be one the test stored.
     */
    private static JsonNode importSql(String sql, String stage) throws Exception {
        // Round one sends only the SQL.
        JsonNode first = run(MAPPER.createObjectNode().put("imported_sql", sql));
        assertNull(first.get("errors"));
        ObjectNode model = (ObjectNode) first.get("data");
        // Round one stops at MAPPINGS and lists the tables to map.
        assertEquals("MAPPINGS", model.get("processing_stage").asText());
        assertFalse(model.get("mappings").isEmpty());
        for (JsonNode mapping : model.get("mappings")) {
            // The key is built from the recommendation's original schema and table names, in the
            // form TABLE_IDS uses.
            String table = mapping.at("/recommendation/original_schema_name").asText() + "." + mapping.at("/recommendation/original_table_name").asText();
            // The table name is the failure message. The mapping then gets a to_entity_id of type
            // table with that id, which the model's table_id is later checked against.
            assertTrue(TABLE_IDS.containsKey(table), table);
            ((ObjectNode) mapping).putObject("to_entity_id").put("$type", "table").put("$value", TABLE_IDS.get(table));
        }
        // The whole model is sent back with the chosen stage.
        model.put("processing_stage", stage);
        JsonNode second = run(model);
        assertNull(second.get("errors"));
        // Whatever stage is sent, round two ends at PIPELINE.
        assertEquals("PIPELINE", second.at("/data/processing_stage").asText());
        return second.get("data");
    }

    private static JsonNode run(JsonNode importModel) throws Exception {
        // A fixed pipeline id, with the import model under import_model.
        ObjectNode request = MAPPER.createObjectNode().put("pipeline_id", "p1");
        request.set("import_model", importModel);
        // JobFactory parses the request JSON into the GET_SQL request type.
        GetSQLImportRequest sqlImportRequest = (GetSQLImportRequest) JobFactory.getRequestObject(RequestType.GET_SQL, request.toString());
        SQLImportJobDriver driver = new SQLImportJobDriver();
        driver.execute(ResourceUtils.createJobContext(sqlImportRequest));
        // The result is a JSON string with data and, on failure, errors.
        return MAPPER.readTree(driver.getExecutionResult());
    }

    /**
     * The rows of a node of the model, as VIEW_NODE_DATA gives them, each the given columns joined
     * by |, sorted.
     */
    private static List<String> viewRows(JsonNode model, String nodeId, String... columns) throws Exception {
        Map<String, List<String>> data = TestIwHome.view(model.toString(), nodeId);
        // The row count comes from the first column's list, and row i joins the i-th value of each
        // column with |. Sorting makes row order irrelevant. For example, order_id [4,5] and
        // amount [120,0] give "4|120" and "5|0".
        return IntStream.range(0, data.get(columns[0]).size()).mapToObj(i -> Arrays.stream(columns).map(column -> data.get(column).get(i))
                .collect(Collectors.joining("|"))).sorted().collect(Collectors.toList());
    }

    private static List<String> sparkRows(String sql) {
        // String.valueOf turns a null into "null" and a bigint sum into its digits, for example
        // 130.
        return TestIwHome.spark().sql(sql).collectAsList().stream().map(row -> IntStream.range(0, row.size())
                .mapToObj(i -> String.valueOf(row.get(i))).collect(Collectors.joining("|"))).sorted().collect(Collectors.toList());
    }

    private static void saveTable(String name, String... columns) {
        TableEntityConfiguration configuration = new TableEntityConfiguration();
        // The part before the first dot is the schema and the next part is the table; a name
        // without a dot throws ArrayIndexOutOfBoundsException.
        configuration.setSchemaName(name.split("\\.")[0]);
        configuration.setTableName(name.split("\\.")[1]);
        PipelineTableEntity table = new PipelineTableEntity();
        table.setConfiguration(configuration);
        table.setTable(configuration.getTableName());
        // Columns are stored by name only.
        table.setColumns(Arrays.stream(columns).map(ColumnProperties::new).collect(Collectors.toList()));
        // saveTable returns the new id, which round one's mappings are then matched to.
        TABLE_IDS.put(name, MetadataAccessFactory.getTable().saveTable(table));
    }

    private static List<String> nodeIds(JsonNode model) {
        List<String> ids = new ArrayList<>();
        // Jackson keeps object fields in the order they were read, so the list follows the model's
        // node order.
        model.get("nodes").fieldNames().forEachRemaining(ids::add);
        return ids;
    }

    private static String filter(JsonNode model) {
        // orElseThrow throws NoSuchElementException when the model has no filter.
        return nodeIds(model).stream().filter(id -> id.startsWith("FILTER_")).findFirst().orElseThrow();
    }

    private static List<String> edges(JsonNode model) {
        // Each edge becomes "from>to", in graph order.
        return StreamSupport.stream(model.get("pipeline_graph").spliterator(), false)
                .map(edge -> edge.get("from").asText() + ">" + edge.get("to").asText()).collect(Collectors.toList());
    }

    private static Map<String, String> ports(JsonNode node) {
        Map<String, String> ports = new HashMap<>();
        // A repeated port name keeps the last node id.
        node.get("input_ports").forEach(port -> ports.put(port.get("port_name").asText(), port.get("node_id").asText()));
        return ports;
    }

    private static Map<String, String> derivations(JsonNode derivations) {
        // A repeated derivation name makes toMap throw IllegalStateException.
        return StreamSupport.stream(derivations.spliterator(), false)
                .collect(Collectors.toMap(d -> d.get("name").asText(), d -> d.get("expression").asText()));
    }

    private static List<String> names(JsonNode entities) {
        return names(entities, "name");
    }

    private static List<String> names(JsonNode entities, String field) {
        return StreamSupport.stream(entities.spliterator(), false).map(e -> e.get(field).asText()).collect(Collectors.toList());
    }
}
