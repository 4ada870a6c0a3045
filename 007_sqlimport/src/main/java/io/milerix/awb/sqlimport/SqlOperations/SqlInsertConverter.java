/*
 * Handles INSERT. It records the target table and an APPEND mode in the shared context before
 * converting the source query. This way the source's conversion runs with both already set, and
 * the last node of the source pipeline is returned.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.structure.TableIdentifier;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;

public class SqlInsertConverter extends SqlOperatorConverter {

    @Override
    public PipelineNode convertSqlOperatorToNode(SqlCall call, VisitorContext context) {
      SqlInsert sqlInsert = (SqlInsert) call;
      TableIdentifier table = this.convertToTable((SqlIdentifier) sqlInsert.getTargetTable(), context);
      context.setTargetTable(table);
      context.setMode("APPEND");
     return sqlInsert.getSource().accept(new ParseTreeVisitor(context));
    }
}
