/*
 * Handles ORDER BY by converting only the wrapped query and returning its node. The sort list,
 * offset and fetch are not read here.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOrderBy;

public class SqlOrderByConverter extends SqlOperatorConverter {

    @Override
    public PipelineNode convertSqlOperatorToNode(SqlCall call, VisitorContext context) {
       SqlNode query = ((SqlOrderBy) call).query;
       PipelineNode node = query.accept(new ParseTreeVisitor(context));
        return node;
    }
}
