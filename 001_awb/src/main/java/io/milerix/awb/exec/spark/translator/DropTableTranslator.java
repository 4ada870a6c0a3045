package io.milerix.awb.exec.spark.translator;

import com.google.common.collect.Lists;

import io.milerix.awb.exec.spark.task.SqlStatementTaskNode;
import io.milerix.awb.pipeline.nodes.DropTableNode;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.Translator;
import io.milerix.awb.translator.TranslatorContext;

/**
 * Drops the table the node names; the node is reused for other tables, so the statement is made
 * now.
 */
public class DropTableTranslator extends Translator {

    private final DropTableNode node;

    public DropTableTranslator(DropTableNode node, TranslatorContext translatorContext) {
        super(translatorContext);
        this.node = node;
    }

    @Override
    public TaskNode translate() {
        // Names are backquoted so they can hold characters a bare identifier cannot, and IF EXISTS
        // lets the task succeed when the table is already gone.
        return new SqlStatementTaskNode(Lists.newArrayList(
                String.format("DROP TABLE IF EXISTS `%s`.`%s`", node.getSchemaName(), node.getTableName())));
    }
}
