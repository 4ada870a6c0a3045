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
        // The given columns must include the partition columns, last and in partition order. Hive
        // takes the values of dynamic partitions from the last columns of the SELECT.
        return getInsertStatement(tableName, tableColumns.stream().map(AwbUtil::escapeSqlIdentifier).collect(Collectors.toList()),
                getPartitionColumns(), overwrite);
    }

    /**
     * The statement that writes the given values of the target's rows into the table, in the
     * table's order: those of its partition columns, given, last.
     */
    public String getInsertStatement(String tableName, List<String> values, List<String> partitions, boolean overwrite) {
        // The node's query is a subquery, so the values refer to its output columns. OVERWRITE
        // replaces the rows of the partitions written; INTO adds to them.
        return state.getQuery(String.format("INSERT %s TABLE %s%s\nSELECT %s FROM (%s) t", overwrite ? "OVERWRITE" : "INTO", tableName,
                getPartitionClause(partitions), String.join(", ", values), getNodeQuery()));
    }

    /**
     * The partition columns of the target's table.
     */
    public List<String> getPartitionColumns() {
        return node.getPrimaryPartitionColumns().stream().map(column -> column.getOutputName(node)).collect(Collectors.toList());
    }

    /**
     * The PARTITION clause of an insert into a table of the given partition columns, which take
     * the values of the rows; none for a table without.
     */
    public static String getPartitionClause(List<String> partitions) {
        // ["y", "m"] gives " PARTITION (y, m)" with no values, so every partition is dynamic.
        return partitions.isEmpty() ? "" : partitions.stream().collect(Collectors.joining(", ", " PARTITION (", ")"));
    }
}
