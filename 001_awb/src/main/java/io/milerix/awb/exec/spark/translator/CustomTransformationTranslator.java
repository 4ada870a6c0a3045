/*
 * Feeds a custom transformation its parents' rows. First, translate records a query for each
 * incoming parent that selects that parent's input columns from the parent's view; then it lets
 * the base class register getRows for the node's view. When the query runs, getRows runs each
 * stored query with the state's parameters and passes the datasets, keyed by parent name, to the
 * extension's transform. So translate must run before getRows, or the extension gets no inputs.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.extensions.api.spark.SparkCustomTransformation;
import io.milerix.awb.pipeline.dto.CustomTransformationNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * The rows its SparkCustomTransformation makes of the rows of its parents: one dataset per parent,
 * under the parent's name, of the node's input columns from that parent under their given names.
 */
public class CustomTransformationTranslator extends CustomNodeTranslator<CustomTransformationNode> {

    /**
     * Keyed by parent name, in the order of the incoming nodes. Two parents with the same name
     * leave only the later parent's query.
     */
    private final Map<String, String> parentQueries = new LinkedHashMap<>();

    public CustomTransformationTranslator(CustomTransformationNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public TaskNode translate() {
        for (PipelineNode parent : translatorContext.getPipelineDag().getIncomingNodes(node)) {
            String columns = getInputColumns().stream().filter(input -> parent.getId().equals(input.getFromNodeId()))
                    .map(input -> String.format("%s AS %s", input.getInputName(), AwbUtil.escapeSqlIdentifier(input.getGivenName())))
                    .collect(Collectors.joining(", "));
            parentQueries.put(parent.getName(), state.getQueryText(String.format("SELECT %s FROM %s", columns, viewName(parent.getId()))));
        }
        return super.translate();
    }

    @Override
    protected Dataset<Row> getRows(SparkSession spark) throws Exception {
        Map<String, Dataset> inputs = new LinkedHashMap<>();
        // Every parent query runs with the same parameter values taken from the state.
        parentQueries.forEach((parent, query) -> inputs.put(parent, DFSparkSession.getInstance(jobContext).query(query, state.getParameters())));
        return getExtension(node, jobContext, spark, SparkCustomTransformation.class).transform(inputs);
    }
}
