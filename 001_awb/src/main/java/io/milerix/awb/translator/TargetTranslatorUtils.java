/*
 * Writes a Hive CREATE TABLE statement for a target node from a map of given column name to type.
 * It appends, in this order, the regular columns, the primary partition columns, the storage
 * format and location, and an ORC bloom filter property when index key columns exist.
 */
package io.milerix.awb.translator;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.awb.Constants;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetTranslatorUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TargetTranslatorUtils.class);

    TargetNode node;

    public TargetTranslatorUtils(TargetNode node) {
        this.node = node;
    }

    /**
     * The table is EXTERNAL unless the node is intermediate. For schema s and table t, a regular
     * node starts with "CREATE EXTERNAL TABLE `s`.`t`" and an intermediate one with "CREATE TABLE
     * `s`.`t`".
     */
    public String getHiveCompatibleCreateTableStmt(String schemaName, String tableName, Map<String, String> schema, String location, boolean isExternal) {
        StringBuilder createStmt = new StringBuilder();

        String external = String.format("%s ", node.isIntermediate() ? "" : "EXTERNAL");
        createStmt.append(String.format("CREATE %sTABLE `%s`.`%s`", external, schemaName, tableName));
        appendColumns(schema, createStmt);
        // Only primary partition columns are emitted.
        if(node.hasPrimaryPartitions()){
            appendPartitionCreateClause(schema, createStmt);
        }
        createStmt.append(String.format("STORED AS %s\nLOCATION '%s'", node.getStorageFormat(), location));
        if(shouldCreateIndex()){
            createStmt.append(createIndexStmt());
        }
        return createStmt.toString();
    }



    private boolean shouldCreateIndex(){
        return node.getIndexKeyColumns().size() > 0;
    }

    /**
     * Adds TBLPROPERTIES only when the storage format string equals "ORC" exactly, and other
     * formats get an empty string. Key columns whose output names are id and code give
     * 'orc.bloom.filter.columns'='id, code'. Any error is logged and rethrown.
     */
    private String createIndexStmt(){
        StringBuilder createIndexStmt = new StringBuilder();
        try {
            if (node.getStorageFormat().equals(Constants.FileFormat.ORC.name()) && node.getIndexKeyColumns().size() > 0) {
                LOGGER.debug("creating Index on columns {}", node.getIndexKeyColumns().stream().map(Entity::getGivenName).collect(Collectors.toList()));
                createIndexStmt.append("\nTBLPROPERTIES (\n");
                createIndexStmt.append(String.format("'orc.bloom.filter.columns'='%s'", node.getIndexKeyColumns().stream().map(column -> column.getOutputName(node)).collect(Collectors.joining(", "))))
                .append("\n)");
            }
        }catch (Throwable t){
            LOGGER.error("Unable to add indexes: {}", Throwables.getStackTraceAsString(t));
            Throwables.propagate(t);
        }
        return createIndexStmt.toString();
    }


    /**
     * Primary partition columns are left out here because Hive declares them only in the
     * PARTITIONED BY clause. Each column's type is looked up by its given name, while the emitted
     * name is its output name.
     */
    private void appendColumns(Map<String, String> columnTypes, StringBuilder createStmt){
        createStmt.append("\n(");
        List<String>colStmts = Lists.newArrayList();
        node.getOutputEntitiesUsed(false).forEach(c->{
            if(!node.getPrimaryPartitionColumns().contains(c)) {
                colStmts.add(c.getOutputName(node) + " " + columnTypes.get(c.getGivenName()));
            }
        });
        createStmt.append(String.join(",\n", colStmts));
        createStmt.append("\n)");
    }

    private void appendPartitionCreateClause(Map<String, String> columnTypes, StringBuilder createStmt){
        List<String>colStmts = Lists.newArrayList();
        colStmts.clear();
        node.getPrimaryPartitionColumns().forEach(pc-> colStmts.add(pc.getOutputName(node) + " " + columnTypes.get(pc.getGivenName())));
        createStmt.append(String.format("\nPARTITIONED BY ( %s )", String.join(", ", colStmts)));
    }
}
