package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.translator.TranslatorState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The SELECT of each node translated so far in one DAG, in translation (topological) order; each
 * is named after its node, so a node reads its parents by their node ids.
 */
public class SqlTranslatorState implements TranslatorState<SqlTranslatorState> {

    private final Map<String, String> nodeQueries = new LinkedHashMap<>();

    @Override
    public SqlTranslatorState get() {
        return this;
    }

    public void addNodeQuery(PipelineNode node, String query) {
        nodeQueries.put(SqlTranslator.viewName(node.getId()), query);
    }

    /**
     * The given SELECT preceded by the node queries as common table expressions.
     */
    public String getQuery(String select) {
        if (nodeQueries.isEmpty()) {
            return select;
        }
        return nodeQueries.entrySet().stream()
                .map(entry -> String.format("%s AS (\n%s\n)", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",\n", "WITH ", "\n")) + select;
    }
}
