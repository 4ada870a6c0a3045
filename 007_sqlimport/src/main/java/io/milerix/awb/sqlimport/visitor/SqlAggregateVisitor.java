/*
 * Reports whether an expression contains an aggregate call, returning true at the first COUNT,
 * MIN, MAX, SUM or AVG found and false otherwise. The search goes through basic-call operands,
 * node lists and CASE branches, using a fresh visitor for each child. Leaves, sub-selects and any
 * other call kind give false. Operands of an OVER call are not searched, so a windowed SUM(x) OVER
 * (...) does not count as an aggregate.
 */
package io.milerix.awb.sqlimport.visitor;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** Class used for finding aggregate methods in query ****/

public class SqlAggregateVisitor extends SqlBasicVisitor<Boolean>{
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    /**
     * Operator names are lowercased before the lookup, so COUNT and count both match; the list is
     * static and shared by every instance.
     */
    protected static List<String> aggFunction = Lists.newArrayList("count", "min", "max", "sum", "avg");

    @Override
    public Boolean visit(SqlIdentifier sqlIdentifier) {
        return false;
    }

    @Override
    public Boolean visit(SqlLiteral sqlLiteral) {
        return false;
    }

    @Override
    public Boolean visit(SqlDataTypeSpec sqlDataTypeSpec) {
        return false;
    }

    @Override
    public Boolean visit(SqlNodeList sqlNodeList) {
        return traverseSqlNodeList(sqlNodeList);
    }

    @Override
    public Boolean visit(SqlIntervalQualifier sqlIntervalQualifier) {
        return false;
    }

    @Override
    public Boolean visit(SqlDynamicParam sqlDynamicParam) {
        return false;
    }

    @Override
    public Boolean visit(SqlCall call) {
        if (call instanceof SqlBasicCall) {
            SqlOperator sqlOperator = call.getOperator();
            // e.g. SUM(price) * 2: the outer operator is not in the list, so its operands are
            // searched, and SUM matches.
            if (aggFunction.contains(sqlOperator.getName().toLowerCase()))
                return true;
            // The OVER operator's own name is not in the list, and skipping its operands keeps
            // window aggregates from counting.
            if(sqlOperator.getKind() != SqlKind.OVER) {
                if (traverseSqlBasicCall(call))
                    return true;
            }
        } else if (call instanceof SqlCase) {
            if(traverseSqlCase(call))
                return true;
        }
        return false;
    }

    private boolean traverseSqlBasicCall(SqlNode call){
        for(SqlNode operand: ((SqlBasicCall)call).getOperandList()) {
            if ((boolean) operand.accept(new SqlAggregateVisitor()))
                return true;
        }
        return false;
    }

    private boolean traverseSqlCase(SqlNode call){
        // WHEN, THEN and ELSE operands are searched in that order, and the search stops at the
        // first match.
        SqlNodeList whenList = ((SqlCase)call).getWhenOperands();
        SqlNodeList thenList = ((SqlCase)call).getThenOperands();
        SqlNode elseExpression = ((SqlCase)call).getElseOperand();

        for(SqlNode operand: whenList) {
            if ((boolean) operand.accept(new SqlAggregateVisitor()))
                return true;
        }
        for(SqlNode operand: thenList) {
            if ((boolean) operand.accept(new SqlAggregateVisitor()))
                return true;
        }
        // A case without an else operand has nothing further to search.
        if (elseExpression != null && (boolean) elseExpression.accept(new SqlAggregateVisitor()))
            return true;
        return false;
    }

    private boolean traverseSqlNodeList(SqlNodeList sqlNodeList){
        // Returns true as soon as any element holds an aggregate; an empty list gives false.
        for(SqlNode operand: sqlNodeList) {
            if ((boolean) operand.accept(new SqlAggregateVisitor()))
                return true;
        }
        return false;
    }
}
