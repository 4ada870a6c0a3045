package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.translator.TranslatorState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * The SELECT of each node translated so far in one DAG, in translation (topological) order; each
 * is named after its node, so a node reads its parents by their node ids.
 */
public class SqlTranslatorState implements TranslatorState<SqlTranslatorState> {

    /**
     * Insertion order is translation order, which a common table expression needs, since it may
     * read only the ones before it. Adding a node again replaces its query in its first place.
     */
    private final Map<String, String> nodeQueries = new LinkedHashMap<>();
    private final Map<String, Supplier<Dataset<Row>>> nodeRows = new LinkedHashMap<>();
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    @Override
    public SqlTranslatorState get() {
        return this;
    }

    public void addNodeQuery(PipelineNode node, String query) {
        nodeQueries.put(SqlTranslator.viewName(node.getId()), query);
    }

    /**
     * Adds a value that the node queries take as a parameter rather than as a literal; returns
     * its named marker (:p1, :p2, ...) to put in the query.
     */
    public String addParameter(Object value) {
        // Numbered from the count so far, e.g. the third value gives :p3. Names never repeat,
        // since nothing is removed.
        String name = "p" + (parameters.size() + 1);
        parameters.put(name, value);
        return ":" + name;
    }

    /**
     * The values of the parameters of the queries, by name.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Rows that code makes (a custom node's extension), named as the given temporary view when a
     * query is asked for.
     */
    public void addNodeRows(String view, Supplier<Dataset<Row>> rows) {
        nodeRows.put(view, rows);
    }

    /**
     * The query to run: the rows of the custom nodes are made and named first, in translation
     * order, so the ones of a later node may read the views of the earlier ones.
     */
    public String getQuery(String select) {
        // The suppliers run on every call, and each call replaces the views.
        nodeRows.forEach((view, rows) -> rows.get().createOrReplaceTempView(view));
        return getQueryText(select);
    }

    /**
     * The given SELECT preceded by the node queries as common table expressions.
     */
    public String getQueryText(String select) {
        if (nodeQueries.isEmpty()) {
            return select;
        }
        // Example: WITH `a` AS (q1),`b` AS (q2) then the SELECT, each joined by a newline.
        return nodeQueries.entrySet().stream()
                .map(entry -> String.format("%s AS (\n%s\n)", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",\n", "WITH ", "\n")) + select;
    }
}
