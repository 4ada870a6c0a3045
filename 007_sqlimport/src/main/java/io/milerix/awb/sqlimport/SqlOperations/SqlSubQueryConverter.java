/*
 * Converts a FROM-clause subquery by visiting it with a new ParseTreeVisitor over the shared
 * context. An aliased subquery arrives as a call whose first operand is the query, and its second
 * operand's raw text is recorded as the node's alias in NodeToAliasMap.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlNode;

public class SqlSubQueryConverter extends SqlNodeConverter {
    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode fromQuery, VisitorContext context) {
        PipelineNode node;
        SqlNode leftOperand;
        if(fromQuery instanceof SqlBasicCall){
            leftOperand = ((SqlBasicCall) fromQuery).getOperandList().get(0);
            node= leftOperand.accept(new ParseTreeVisitor(context));
            context.getNodeToAliasMap().put(node, ((SqlBasicCall) fromQuery).getOperandList().get(1).toString());
        }
        else {
            leftOperand = fromQuery;
            node = leftOperand.accept(new ParseTreeVisitor(context));
        }
        return node;
    }
}
