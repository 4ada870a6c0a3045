/*
 * Converts CREATE TABLE ... AS SELECT: the name operand becomes the context's target table, then
 * the SELECT is walked by ParseTreeVisitor and its resulting node is returned.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.base.Preconditions;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.structure.TableIdentifier;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.ddl.SqlCreateTable;

public class SqlCreateTableConverter extends SqlOperatorConverter {

  @Override
  public PipelineNode convertSqlOperatorToNode(SqlCall call, VisitorContext context) {
    SqlCreateTable sqlCreateTable = (SqlCreateTable) call;
    SqlIdentifier tableName = (SqlIdentifier) sqlCreateTable.getOperandList().get(0);
    Preconditions.checkNotNull(tableName, "Table name can not be null");
    // Only the form whose third operand is a query is accepted; any other table definition fails
    // here.
    Preconditions.checkState(sqlCreateTable.getOperandList().get(2) instanceof SqlSelect, "This create table definition is not supported");
    SqlSelect sqlSelect = (SqlSelect) sqlCreateTable.getOperandList().get(2);
    Preconditions.checkNotNull(sqlSelect, "select statement can not be null for create table operation");
    TableIdentifier table = convertToTable(tableName, context);
    // The target table is set before the walk, so it is already in the context when
    // ParseTreeVisitor runs.
    context.setTargetTable(table);
    return sqlSelect.accept(new ParseTreeVisitor(context));
  }
}
