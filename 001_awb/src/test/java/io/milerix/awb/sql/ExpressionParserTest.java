/*
 * Each test calls translate, which builds a fresh JobConf for one engine, asks the factory for a
 * parser over the shared filter node, and keeps that parser in a field. The entities and
 * usesAnalyticsFunction checks then read what that same parser recorded during its last
 * translation. So each check must follow the translate call it belongs to. Both engines are
 * expected to give the same text.
 */
package io.milerix.awb.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfBuilder;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Column;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.FilterNode;
import io.milerix.awb.sdk.engine.BatchEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Runs expressions through the Hive and Spark expression parsers as ExpressionParserFactory
 * creates them, over a node whose columns name, amount, dept, salary, status, order_date and src
 * have the output names c1 to c7.
 */
class ExpressionParserTest {

    /**
     * One node serves every test. The constructor fills it once, and each parser is built over it.
     */
    private final FilterNode node = new FilterNode();
    private ExpressionParser parser;

    ExpressionParserTest() {
        node.setName("Filter_1");
        node.setId("FILTER_1");
        List<Entity> columns = new ArrayList<>();
        String[] names = {"name", "amount", "dept", "salary", "status", "order_date", "src"};
        for (int i = 0; i < names.length; i++) {
            // An anonymous subclass whose initializer block assigns the inherited ownerNode field,
            // so every column points back to this filter node.
            Column column = new Column() {{ ownerNode = node; }};
            column.setId(names[i]);
            column.setGivenName(names[i]);
            // The output name follows the column's position, so src, the seventh, becomes c7.
            column.setOutputName("c" + (i + 1));
            columns.add(column);
        }
        node.setInputEntities(columns);
        node.setOutputEntities(new ArrayList<>());
    }

    /**
     * A new JobConf and parser are made on each call, so nothing recorded by an earlier
     * translation carries over. The result is unwrapped with get().
     */
    private String translate(BatchEngine engine, String expression) {
        JobConf jobConf = new JobConfBuilder().build();
        jobConf.setAwbJobType("AWB_BATCH");
        jobConf.setExecutionEngine(engine.name());
        // This one parameter is what parameterIsReplacedByItsValue substitutes for
        // $src_orders.lowWatermark.
        jobConf.setPipelineParameters(Collections.singletonMap("src_orders.lowWatermark", "'1970-01-01'"));
        // This is kept in the field because entities() and the analytics checks read this parser
        // after translate returns.
        parser = ExpressionParserFactory.getParser(node, new JobContext(jobConf));
        return parser.translateExpression(expression).get();
    }

    private Set<String> entities() {
        // Entities recorded for this node, reduced to a set of given names, so the order in which
        // they were found and any repeats do not matter.
        return parser.getExpressionEntities().get(node).stream().map(Entity::getGivenName).collect(Collectors.toSet());
    }

    @ParameterizedTest
    @EnumSource(value = BatchEngine.class, names = {"HIVE", "SPARK"})
    void renamesColumnsAndKeepsTheRest(BatchEngine engine) {
        // src is the seventh column and becomes c7. The name after the dot is not replaced, and
        // only src is recorded as an entity.
        assertEquals("upper(c7.name) || 'x'", translate(engine, "upper(src.name) || 'x'"));
        assertEquals(Set.of("src"), entities());

        // THEN, Else and END keep their case. Only status (c5) and amount (c2) change.
        assertEquals("case when c5 = 'A' THEN c2 Else 0 END", translate(engine, "case when status = 'A' THEN amount Else 0 END"));
        assertEquals(Set.of("status", "amount"), entities());

        // Function names, CAST and DECIMAL(10,2) pass through unchanged. The nested column
        // references are still found.
        assertEquals("concat(upper(trim(c1)), CAST(c2 AS DECIMAL(10,2)))",
                translate(engine, "concat(upper(trim(name)), CAST(amount AS DECIMAL(10,2)))"));
        assertEquals(Set.of("name", "amount"), entities());
        assertFalse(parser.usesAnalyticsFunction());
    }

    @ParameterizedTest
    @EnumSource(value = BatchEngine.class, names = {"HIVE", "SPARK"})
    void windowFunctionUsesAnalytics(BatchEngine engine) {
        // dept becomes c3 and salary becomes c4. The OVER clause is what makes
        // usesAnalyticsFunction true here.
        assertEquals("rank() OVER (PARTITION BY c3 ORDER BY c4 DESC)",
                translate(engine, "rank() OVER (PARTITION BY dept ORDER BY salary DESC)"));
        assertEquals(Set.of("dept", "salary"), entities());
        assertTrue(parser.usesAnalyticsFunction());
    }

    @ParameterizedTest
    @EnumSource(value = BatchEngine.class, names = {"HIVE", "SPARK"})
    void parameterIsReplacedByItsValue(BatchEngine engine) {
        // The parameter is replaced by the value set in translate, quotes included. The
        // parameter's own name is not recorded as an entity.
        assertEquals("c6 > '1970-01-01'", translate(engine, "order_date > $src_orders.lowWatermark"));
        assertEquals(Set.of("order_date"), entities());
    }

    @ParameterizedTest
    @EnumSource(value = BatchEngine.class, names = {"HIVE", "SPARK"})
    void malformedExpressionKeepsItsTextAndUnknownColumnFails(BatchEngine engine) {
        // With a zero in place of the letter O, the text after amount keeps status unrenamed. Only
        // amount is recorded.
        assertEquals("c2 > 1 0R status = 'x'", translate(engine, "amount > 1 0R status = 'x'"));
        assertEquals(Set.of("amount"), entities());

        NullPointerException e = assertThrows(NullPointerException.class, () -> translate(engine, "nosuch + 1"));
        // The message names the expression's unknown word and the node's name, not its id.
        assertEquals("Entity 'nosuch' not found in Filter_1.", e.getMessage());
    }
}
