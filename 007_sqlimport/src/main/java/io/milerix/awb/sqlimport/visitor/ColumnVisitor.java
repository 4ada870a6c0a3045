/*
 * Walks a Calcite expression tree and returns true as soon as it meets an identifier whose printed
 * text equals the stored column name, ignoring case. A basic call is searched through its
 * operands. A CASE is searched through its WHEN, THEN and ELSE parts, and a window through its
 * ORDER BY and PARTITION BY lists. Each child gets a fresh visitor with the same column, and the
 * first match stops the search. Literals, type specs, interval qualifiers, dynamic parameters and
 * other call kinds count as no match.
 */
package io.milerix.awb.sqlimport.visitor;

import java.util.List;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.util.SqlBasicVisitor;

// checks whether an expression references the given column
public class ColumnVisitor extends SqlBasicVisitor<Boolean> {

    /**
     * The name searched for; compared ignoring case.
     */
    String column;

    public ColumnVisitor(String column) {
        this.column = column;
    }

    @Override
    public Boolean visit(SqlIdentifier sqlIdentifier) {
    	// The whole printed name is compared, so t.price does not match the column price, while
    	// PRICE does.
    	if(sqlIdentifier.toString().equalsIgnoreCase(column))
    		return true;
        return false;
    }
    @Override
  	public Boolean visit(SqlLiteral sqlLiteral){
  		return false;
  	}
  	@Override
  	public Boolean visit(SqlDataTypeSpec sqlDataTypeSpec){
  		return false;
  	}
  	@Override
  	public Boolean visit(SqlNodeList sqlNodeList) {
  		return traverseSqlNodeList(sqlNodeList);
  	}
  	@Override
  	public Boolean visit(SqlIntervalQualifier sqlIntervalQualifier){
  		return false;
  	}
  	@Override
  	public Boolean visit(SqlDynamicParam sqlDynamicParam) {
  		return false;
  	}


    /**
     * Call kinds other than these three, such as SqlSelect, answer false without being searched.
     */
    @Override
    public Boolean visit(SqlCall call) {
        if (call instanceof SqlBasicCall) {
            if(traverseSqlBasicCall(call))
            	return true;
        } else if (call instanceof SqlCase) {
            if(traverseSqlCaseCall(call))
            	return true;
        } else if (call instanceof SqlWindow) {
            if(traverseSqlWindowCall(call))
            	return true;
        }
        return false;
    }

    private boolean traverseSqlBasicCall(SqlCall call) { 

        List<SqlNode> operandList = call.getOperandList();
        for (SqlNode operand : operandList) {
                if(operand.accept(new ColumnVisitor(column)))
                	return true;
        }

        return false;
    }

    private boolean traverseSqlCaseCall(SqlCall call) {

        SqlNodeList whenList = ((SqlCase) call).getWhenOperands();
        SqlNodeList thenList = ((SqlCase) call).getThenOperands();
        SqlNode elseExpression = ((SqlCase) call).getElseOperand();

        if(traverseSqlNodeList(whenList) || traverseSqlNodeList(thenList))
        	return true;

        if(elseExpression.accept(new ColumnVisitor(column)))
        	return true;
        return false;
    }

    /**
     * Only the order and partition lists are searched, not the window's frame bounds.
     */
    private boolean traverseSqlWindowCall(SqlCall call) {

        SqlNodeList orderList = ((SqlWindow) call).getOrderList();
        SqlNodeList partitionList = ((SqlWindow) call).getPartitionList();
        if(traverseSqlNodeList(orderList) || traverseSqlNodeList(partitionList))
        	return true;
        return false;
    }

    /**
     * An empty list gives false; otherwise the search stops at the first element that matches.
     */
    private boolean traverseSqlNodeList(SqlNodeList sqlNodeList) {

        for (SqlNode operand : sqlNodeList) {
           if(operand.accept(new ColumnVisitor(column)))
        	   return true;
        }
        return false;
    }

}
