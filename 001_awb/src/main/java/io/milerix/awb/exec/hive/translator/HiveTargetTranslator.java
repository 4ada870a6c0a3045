package io.milerix.awb.exec.hive.translator;

import io.milerix.awb.exec.spark.translator.SqlTargetTranslator;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A target on Hive, whose rows go into its table by an INSERT of the target's query.
 */
public class HiveTargetTranslator extends SqlTargetTranslator {

    public HiveTargetTranslator(TargetNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    /**
     * The statement that writes the target's rows into the table, in place of its rows or after
     * them. The table's columns are given in its order, with the partition columns, which take
     * the values of the rows, last.
     */
    public String getInsertStatement(String tableName, List<String> tableColumns, boolean overwrite) {
        String partitions = node.hasPrimaryPartitions() ? node.getPrimaryPartitionColumns().stream()
                .map(column -> column.getOutputName(node)).collect(Collectors.joining(", ", " PARTITION (", ")")) : "";
        return state.getQuery(String.format("INSERT %s TABLE %s%s\nSELECT %s FROM (%s) t", overwrite ? "OVERWRITE" : "INTO", tableName,
                partitions, tableColumns.stream().map(AwbUtil::escapeSqlIdentifier).collect(Collectors.joining(", ")), getNodeQuery()));
    }
}
