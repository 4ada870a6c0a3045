/*
 * Turns a parsed SQL call into a PipelineNode. SqlCallFactory picks a converter for the call, and
 * that converter builds the node using the shared VisitorContext. Other node kinds use the
 * inherited SqlBasicVisitor behaviour and produce no node here.
 */
package io.milerix.awb.sqlimport.visitor;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.SqlOperations.SqlOperatorConverter;
import io.milerix.awb.sqlimport.converter.SqlCallFactory;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.util.SqlBasicVisitor;

/*** Class used to get pipeline nodes from a query nodes /*****/

public class ParseTreeVisitor extends SqlBasicVisitor<PipelineNode> {
    public VisitorContext context;
    public ParseTreeVisitor(VisitorContext context)
    {
       this.context = context;
    }
    @Override
    public PipelineNode visit(SqlCall call) {
        SqlCallFactory sqlCallFactory = new SqlCallFactory();
        SqlOperatorConverter sqlConverter = sqlCallFactory.getConverter(call);
        PipelineNode node = sqlConverter.convertSqlOperatorToNode(call, context);
        return node;
    }
}
