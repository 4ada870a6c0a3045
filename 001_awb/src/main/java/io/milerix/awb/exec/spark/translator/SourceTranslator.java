package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.exec.spark.executor.DataFrameCache;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.translator.SourceTranslatorUtils;
import io.milerix.awb.translator.TranslatorContext;

import java.util.stream.Collectors;

/**
 * Reads the source table (or, for a cut point, the table it was written to): each passed-on
 * output column is its table column, named as its input entity names it for the children (for
 * the table of a boundary node, by the node's input name).
 */
public class SourceTranslator extends SqlTranslator<SourceNode> {

    public SourceTranslator(SourceNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        // Each output reads its entity's input name and is renamed to that entity's output name.
        String columns = getOutputColumns(node).stream()
                .map(output -> String.format("%s AS %s", output.getReferencedEntity().getInputName(), output.getReferencedEntity().getOutputName()))
                .collect(Collectors.joining(", "));
        // Cached rows are views of this process's Spark session, which only the Spark engine reads.
        String cachedView = jobContext.getBatchEngine() == BatchEngine.SPARK ? DataFrameCache.getCachedView(node.getSchemaName(), node.getTableName()) : null;
        // A cached view is read by its view name; otherwise the schema and table names are quoted
        // with backticks.
        String fromTable = cachedView != null ? viewName(cachedView)
                : String.format("`%s`.`%s`", node.getSchemaName(), node.getTableName());
        return new SourceTranslatorUtils(node, jobContext).constructSourceQuery(fromTable, "SELECT " + columns);
    }
}
