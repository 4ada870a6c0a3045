package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.UnionNode;
import io.milerix.awb.translator.TranslatorContext;

import java.util.stream.Collectors;

/**
 * One SELECT per union port, each output column taken from the input column the union maps to
 * it on that port, joined by UNION ALL or UNION (distinct).
 */
public class UnionTranslator extends SqlTranslator<UnionNode> {

    public UnionTranslator(UnionNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getNodeQuery() {
        // UNION drops duplicate rows within and across ports; UNION ALL keeps them.
        String union = node.getUnionType() == UnionNode.UnionType.ALL ? "\nUNION ALL\n" : "\nUNION\n";
        // Every branch lists the outputs in the same order, since UNION matches columns by
        // position.
        return node.getUnionNodes().stream()
                .map(parent -> String.format("SELECT %s FROM %s",
                        getOutputColumns(node).stream()
                                .map(output -> String.format("%s AS %s",
                                        node.getUnionNodeInputEntity(parent.getId(), output).getInputName(), output.getOutputName()))
                                .collect(Collectors.joining(", ")),
                        viewName(parent.getId())))
                .collect(Collectors.joining(union));
    }
}
