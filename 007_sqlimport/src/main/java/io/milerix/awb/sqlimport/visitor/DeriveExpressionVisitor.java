/*
 * Rewrites a Calcite expression tree in place. Each identifier whose printed text is in
 * updatedColumns is replaced by one carrying a _new suffix. Every basic call, once its operands
 * are handled, goes to SqlUtils.updateUnsupportedFun, so any rewrite text lands in the shared
 * VisitorContext. Children are visited by new instances sharing the same context and column list,
 * so all entries collect in one map. Changes are made through setOperand and set, and visits of
 * calls and lists return null, so results must be read from the mutated tree.
 */
package io.milerix.awb.sqlimport.visitor;

import io.milerix.awb.sqlimport.converter.VisitorContext;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeriveExpressionVisitor extends SqlBasicVisitor {

    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    /**
     * Passed to every child visitor; it supplies SqlUtils and receives the rewrite entries.
     */
    public VisitorContext context;
    /**
     * Matched against an identifier's full printed text with List.contains, so case and qualifiers
     * must match exactly.
     */
    public List<String> updatedColumns;

    public DeriveExpressionVisitor(VisitorContext context, List<String> updatedColumns) {
        this.context = context;
        this.updatedColumns = updatedColumns;
    }

    @Override
    public SqlNode visit(SqlLiteral sqlLiteral) {
        return sqlLiteral;
    }

    @Override
    public SqlNode visit(SqlDataTypeSpec sqlDataTypeSpec) {
        return sqlDataTypeSpec; // not required
    }

    @Override
    public SqlNode visit(SqlNodeList sqlNodeList) {  // visit for sqlNodeList
        traverseSqlNodeList(sqlNodeList, updatedColumns);  // sqlIdentifiers get replaces here
        return null;
    }

    @Override
    public SqlNode visit(SqlIntervalQualifier sqlIntervalQualifier) {
        return sqlIntervalQualifier; // not required
    }

    @Override
    public SqlNode visit(SqlDynamicParam sqlDynamicParam) {
        return sqlDynamicParam; // not required
    }


    /**
     * Other call kinds, such as a SqlSelect, are left untouched.
     */
    @Override
    public SqlNode visit(SqlCall call) { // visit for sqlcall

        if (call instanceof SqlBasicCall) {
            traverseSqlBasicCall(call, updatedColumns);
        } else if (call instanceof SqlCase) {
            traverseSqlCaseCall(call);
        } else if (call instanceof SqlWindow) {
            traverseSqlWindowCall(call);
        }
        return null;
    }

    /**
     * A null ELSE is skipped. An identifier ELSE is written back at operand index 3, the ELSE slot
     * of SqlCase, because getModifiedIdentifier builds a new identifier rather than changing the
     * old one.
     */
    private void traverseSqlCaseCall(SqlCall call) { // case when identifier exists

        SqlNodeList whenList = ((SqlCase) call).getWhenOperands();
        traverseSqlNodeList(whenList, updatedColumns); //  set identifiers with renames column  [NULL IS NOT A IDENTIFIER]
        SqlNodeList thenList = ((SqlCase) call).getThenOperands(); //  set identifiers with renames column
        traverseSqlNodeList(thenList, updatedColumns);
        SqlNode elseExpression = ((SqlCase) call).getElseOperand();

        if (elseExpression instanceof SqlIdentifier) {
            call.setOperand(3, getModifiedIdentifier(elseExpression, updatedColumns));
        } else if (elseExpression != null) {
            elseExpression.accept(new DeriveExpressionVisitor(context, updatedColumns));
        }
    }

    private void traverseSqlWindowCall(SqlCall call) {

        SqlNodeList orderList = ((SqlWindow) call).getOrderList();
        SqlNodeList partitionList = ((SqlWindow) call).getPartitionList();
        traverseSqlNodeList(orderList, updatedColumns); //  sqlIdentifiers replace here
        traverseSqlNodeList(partitionList, updatedColumns);

    }

    /**
     * The index follows the element's position so that a replaced identifier goes back into the
     * same slot. Other elements are rewritten by recursing into them.
     */
    private void traverseSqlNodeList(SqlNodeList sqlNodeList, List<String> updatedColumns) {

        int i = 0;
        for (SqlNode operand : sqlNodeList) {
            if (operand instanceof SqlIdentifier) {
                sqlNodeList.set(i, getModifiedIdentifier(operand, updatedColumns));
            } else {
                operand.accept(new DeriveExpressionVisitor(this.context, updatedColumns));
            }
            i++;
        }

    }

    /**
     * Operands are rewritten before updateUnsupportedFun runs, so the recorded key and text
     * already show renamed columns. For example, with price listed, price || tag is recorded as
     * the call over price_new. Inner calls are recorded before the call that encloses them, and
     * the outer text embeds the inner call's printed form.
     */
    private void traverseSqlBasicCall(SqlCall call, List<String> updatedColumns) {

        int i = 0;
        List<SqlNode> operandList = call.getOperandList();
        for (SqlNode operand : operandList) {

            if (operand instanceof SqlIdentifier) {
                call.setOperand(i, getModifiedIdentifier(operand, updatedColumns));
            } else {
                operand.accept(new DeriveExpressionVisitor(this.context, updatedColumns));
            }
            i++;
        }

        context.getSqlUtils().updateUnsupportedFun(call, context);

    }


    private SqlIdentifier getModifiedIdentifier(SqlNode operand, List<String> updatedColumns) {
        // For example, with price in the list, price becomes price_new, and an unlisted name keeps
        // its text.
        String updateName = updatedColumns.contains(operand.toString()) ? String.format("%s_new", operand.toString()) : operand.toString();

        SqlIdentifier sqlIdentifier = (SqlIdentifier) operand;
        // A two-part name such as t.price is cut to t by skipLast. Then setName puts the whole
        // dotted text, for example t.price_new, into that single name part.
        if (((SqlIdentifier) operand).names.asList().size() == 2) {
            sqlIdentifier = ((SqlIdentifier) operand).skipLast(1);
        }
        SqlIdentifier updatedIdentifier = sqlIdentifier.setName(0, updateName);
        return updatedIdentifier;
    }

}
