package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.Derivation;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.pipeline.EndVertex;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.Translator;
import io.milerix.awb.translator.TranslatorContext;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base of the translators that turn a node into a SELECT over its parents' queries. Inside a
 * node, an input column is named by its output name and a temporary one by its own name, the
 * names the node's parsed expressions use; each output column is named by its output name, the
 * name its children read.
 */
public abstract class SqlTranslator<T extends PipelineNode> extends Translator {

    protected final T node;
    protected final SqlTranslatorState state;

    protected SqlTranslator(T node, TranslatorContext translatorContext) {
        super(translatorContext);
        this.node = node;
        // One state is shared by all translators of the DAG through the context, so each node's
        // query is visible to its children.
        this.state = (SqlTranslatorState) translatorContext.getTranslatorState().get();
    }

    /**
     * Adds the node's query to the state; only end nodes (sinks) make a task.
     */
    @Override
    public TaskNode translate() {
        state.addNodeQuery(node, getNodeQuery());
        // No task: the query is read back as a common table expression by the query of the sink.
        return null;
    }

    protected abstract String getNodeQuery();

    public static String viewName(String nodeId) {
        // Backticks quote the id as a Spark identifier. Example: id a-1 gives `a-1`.
        return String.format("`%s`", nodeId);
    }

    /**
     * The output columns a node passes on, in their order: those used downstream, or all that
     * are not excluded while usage is unknown.
     */
    protected static List<Entity> getOutputColumns(PipelineNode pipelineNode) {
        // The order comes from getOutputEntities, not from the set. The set only makes each lookup
        // constant time.
        Set<Entity> used = pipelineNode.getOutputEntitiesUsed(true).collect(Collectors.toSet());
        return pipelineNode.getOutputEntities().stream().filter(used::contains).collect(Collectors.toList());
    }

    /**
     * The node's parent in the DAG being translated with the given id; a cut point read back from
     * its table keeps the id of the node it stands for.
     */
    protected PipelineNode getParentNode(String parentId) {
        // Throws IllegalStateException when no incoming node has the id.
        return translatorContext.getPipelineDag().getIncomingNodes(node).stream()
                .filter(parent -> parent.getId().equals(parentId)).findFirst()
                .orElseThrow(() -> new IllegalStateException(String.format("No parent %s of node %s", parentId, node.getName())));
    }

    /**
     * The input columns whose parent column the parent passes on.
     */
    protected List<Entity> getInputColumns() {
        // An input whose parent column the parent drops is left out, so no select names a column
        // missing from the parent's view.
        return node.getInputEntities().stream()
                .filter(input -> getOutputColumns(getParentNode(input.getFromNodeId())).contains(input.getReferencedEntity()))
                .collect(Collectors.toList());
    }

    /**
     * An input column as its parent's view names it.
     */
    protected static String getQualifiedName(Entity input) {
        return String.format("%s.%s", viewName(input.getFromNodeId()), input.getInputName());
    }

    /**
     * The select list of the input columns from the given parent, read from its view; "*" when
     * there are none.
     */
    protected String getInputList(String parentId) {
        String columns = getInputColumns().stream().filter(input -> input.getFromNodeId().equals(parentId))
                .map(input -> String.format("%s AS %s", getQualifiedName(input), input.getOutputName()))
                .collect(Collectors.joining(", "));
        return columns.isEmpty() ? "*" : columns;
    }

    /**
     * The output key of the task of a sink: the sink's id when an interactive job views it (it is
     * not the table of a cut point), so that its rows go back to the caller.
     */
    protected String getViewOutputKey(EndVertex sink) {
        // A null key means the rows are written to the target rather than returned.
        return jobContext.getJobType() == JobType.AWB_INTERACTIVE && !sink.isIntermediate() ? sink.getId() : null;
    }

    /**
     * SELECT of the input columns from the single parent, then of the temporary columns.
     */
    protected String getInputQuery() {
        String columns = getInputColumns().stream()
                .map(input -> String.format("%s AS %s", input.getInputName(), input.getOutputName()))
                .collect(Collectors.joining(", "));
        // Names are unqualified because the node reads a single parent view. With no input columns
        // it reads all of them.
        return withTemporaryColumns(String.format("SELECT %s FROM %s", columns.isEmpty() ? "*" : columns,
                viewName(getParent(node))));
    }

    /**
     * Adds the temporary columns the node uses, one nested SELECT per derivation in dependency
     * order, so a derivation can read the temporary columns of the ones before it.
     */
    protected String withTemporaryColumns(String query) {
        // When no output is known to be used, every temporary derivation is added.
        boolean usageKnown = node.getOutputEntitiesUsed(false).findAny().isPresent();
        for (Derivation derivation : node.getDerivations()) {
            if (derivation.getDerivationOutputType() == Derivation.DERIVATION_OUTPUT_TYPE.TEMPORARY
                    && (!usageKnown || node.isDeriveUsed(derivation))) {
                // Each derivation wraps the query so far. Example, d1 then d2: SELECT *, e2 AS d2
                // FROM (SELECT *, e1 AS d1 FROM (q) t) t.
                query = String.format("SELECT *, %s AS %s FROM (%s) t", derivation.getExpression(),
                        derivation.getDerivedField().getOutputName(), query);
            }
        }
        return query;
    }

    /**
     * The value of an output column inside the node: its input column, or the expression of the
     * derivation (or property derivation) it is linked to.
     */
    protected String getOutputExpression(Entity output) {
        switch (output.getReferenceType()) {
            case DERIVATION:
                return node.getDerivationByEntity(output).getExpression();
            case PROPERTY:
                return ((Derivation) output.getReferencedEntity()).getExpression();
            default:
                return output.getInputName();
        }
    }

    protected String getOutputList() {
        return getOutputColumns(node).stream()
                .map(output -> String.format("%s AS %s", getOutputExpression(output), output.getOutputName()))
                .collect(Collectors.joining(", "));
    }
}
