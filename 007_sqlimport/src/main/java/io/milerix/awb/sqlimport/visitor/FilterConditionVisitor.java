/*
 * Walks an expression tree to find sub-selects and turns each one into a PipelineNode. The results
 * go into three maps that the caller passes in and owns. Every nested visit builds a fresh visitor
 * over the same maps and context, so all findings pile up in the caller's maps, and every visit
 * returns that first map. Leaf nodes add nothing. Basic calls, CASE and window calls are searched,
 * while a sub-select is converted and not searched any further.
 */
package io.milerix.awb.sqlimport.visitor;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.SqlOperations.SqlSelectConverter;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import java.util.Map;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**** Class used for collecting pipelineNodes and inner columns of sub-queries found in expressions ****/
public class FilterConditionVisitor extends SqlBasicVisitor<Map<SqlNode, PipelineNode>> {
    /**
     * Maps each sub-select node to its converted PipelineNode; this is also the map every visit
     * returns.
     */
    Map<SqlNode, PipelineNode> sqlToNodeMap;
    VisitorContext context;
    /**
     * Maps each sub-select node to the inner column name that its converter reported.
     */
    Map<SqlNode, String> sqlNodeToInnerColumn;
    /**
     * Keyed by the converted node paired with the select's rewritten SQL text, so a lookup needs
     * both that node and that exact string.
     */
    Map<ImmutablePair<PipelineNode, String>, String> sqlToInnerColumn;

    public FilterConditionVisitor(Map<SqlNode, PipelineNode> sqlToNodeMap, VisitorContext context, Map<SqlNode, String> sqlNodeToInnerColumn
            , Map<ImmutablePair<PipelineNode, String>, String> sqlToInnerColumn) {
        this.sqlToNodeMap = sqlToNodeMap;
        this.context = context;
        this.sqlNodeToInnerColumn = sqlNodeToInnerColumn;
        this.sqlToInnerColumn =  sqlToInnerColumn;
    }

    @Override
    public Map<SqlNode, PipelineNode> visit(SqlIdentifier sqlIdentifier) {
        return sqlToNodeMap;
    }

    @Override
    public Map<SqlNode, PipelineNode> visit(SqlLiteral sqlLiteral) {
        return sqlToNodeMap;
    }

    @Override
    public Map<SqlNode, PipelineNode> visit(SqlDataTypeSpec sqlDataTypeSpec) {
        return sqlToNodeMap;
    }

    @Override
    public Map<SqlNode, PipelineNode> visit(SqlIntervalQualifier sqlIntervalQualifier) {
        return sqlToNodeMap;
    }

    @Override
    public Map<SqlNode, PipelineNode> visit(SqlDynamicParam sqlDynamicParam) {
        return sqlToNodeMap;
    }

    @Override
    public Map<SqlNode, PipelineNode> visit(SqlNodeList sqlNodeList) {
        return traverseSqlNodeList(sqlNodeList);
    }

    @Override
    public Map<SqlNode, PipelineNode> visit(SqlCall call) {
        // For a select, the converter builds the node first because getInnerColumnEntity reads
        // that node's input entities. The select is then rendered by UpdateExpressionVisitor, and
        // both inner-column maps receive the same name.
        if (call instanceof SqlSelect) {
            SqlSelectConverter selectConverter = new SqlSelectConverter();
            PipelineNode node = selectConverter.convertSqlOperatorToNode(call, context);
            sqlToNodeMap.put(call, node);
            String innerColumnName = selectConverter.getInnerColumnEntity(node.getInputEntities(), call, context);
            String updatedSelect = call.accept(new UpdateExpressionVisitor(context, null));
            sqlNodeToInnerColumn.put(call, innerColumnName);
            sqlToInnerColumn.put(new ImmutablePair<>(node, updatedSelect), innerColumnName);
        } else if (call instanceof SqlBasicCall) {
            return traverseSqlBasicCall(call);
        } else if (call instanceof SqlCase){
            return traverseSqlCase(call);
        } else if (call instanceof SqlWindow){
            return traverseSqlWindow(call);
        }
        // Reached after a select has been recorded, and for any other call kind, which adds
        // nothing.
        return sqlToNodeMap;
    }

    private Map<SqlNode, PipelineNode> traverseSqlBasicCall(SqlNode call){
        for(SqlNode operand: ((SqlBasicCall)call).getOperandList()) {
            operand.accept(new FilterConditionVisitor(sqlToNodeMap, context, sqlNodeToInnerColumn, sqlToInnerColumn));
        }
        return sqlToNodeMap;
    }

    private Map<SqlNode, PipelineNode> traverseSqlCase(SqlNode call){
        // WHEN conditions and THEN results are both searched, so a sub-select in either is
        // recorded, e.g. CASE WHEN x IN (SELECT ...) THEN 1 END.
        SqlNodeList whenList = ((SqlCase)call).getWhenOperands();
        SqlNodeList thenList = ((SqlCase)call).getThenOperands();
        SqlNode elseExpression = ((SqlCase)call).getElseOperand();

        traverseSqlNodeList(whenList);
        traverseSqlNodeList(thenList);
        // Case nodes without an else operand have nothing further to visit.
        if (elseExpression != null) {
            // A visitor sharing the same maps searches the ELSE branch, so its sub-selects land in
            // the caller's maps too.
            elseExpression.accept(new FilterConditionVisitor(sqlToNodeMap, context, sqlNodeToInnerColumn, sqlToInnerColumn));
        }

        return sqlToNodeMap;
    }

    private Map<SqlNode, PipelineNode> traverseSqlWindow(SqlNode call){
        // Only the ORDER BY and PARTITION BY lists of a window are searched.
        SqlNodeList orderList = ((SqlWindow)call).getOrderList();
        SqlNodeList partitionList = ((SqlWindow)call).getPartitionList();

        traverseSqlNodeList(orderList);
        traverseSqlNodeList(partitionList);

        return sqlToNodeMap;
    }

    private Map<SqlNode, PipelineNode> traverseSqlNodeList(SqlNodeList sqlNodeList){
        // Each element gets its own visitor over the shared maps, so results from nested elements
        // land in the same maps.
        for(SqlNode operand: sqlNodeList) {
            operand.accept(new FilterConditionVisitor(sqlToNodeMap, context, sqlNodeToInnerColumn, sqlToInnerColumn));
        }
        return sqlToNodeMap;
    }
}
