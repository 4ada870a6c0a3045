/*
 * Rewrites an expression tree in place so that its column references and types match a given list
 * of input columns. Identifiers are renamed through the context's SqlUtils.updateRenames, and the
 * INTEGER type becomes int. Each rewritten node is written back into its parent's operand slot or
 * list position. Basic calls, CASE and window calls are searched with a new visitor carrying the
 * same columns and flag. Visit methods return null or the node unchanged, so callers read the
 * mutated tree. Because replacement needs a parent slot, an identifier visited as the root is not
 * rewritten.
 */
package io.milerix.awb.sqlimport.visitor;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import java.util.List;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**** Class used for updating operands of an query with given input columns ****/
public class SqlExpressionVisitor extends SqlBasicVisitor {
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    public VisitorContext context;
    public List<Entity> inputColumns;
    /**
     * When true, the two-argument updateRenames is used; when false, the three-argument form
     * receives false. Every child visitor inherits this value.
     */
    public boolean updateSimpleColumn;

    public SqlExpressionVisitor(VisitorContext context, List<Entity> inputColumns) {
        this.context = context;
        this.inputColumns = inputColumns;
        // The two-argument constructor defaults the flag to true.
        this.updateSimpleColumn = true;
    }

    public SqlExpressionVisitor(VisitorContext context, List<Entity> inputColumns, boolean updateSimplecolumn) {
        this.context = context;
        this.inputColumns = inputColumns;
        this.updateSimpleColumn = updateSimplecolumn;
    }

    @Override
    public SqlNode visit(SqlLiteral sqlLiteral) {
        return sqlLiteral;
    }

    @Override
    public SqlNode visit(SqlDataTypeSpec sqlDataTypeSpec) {
        return sqlDataTypeSpec;
    }

    @Override
    public SqlNode visit(SqlNodeList sqlNodeList) {
        // List elements are replaced in place, so nothing useful is returned.
        traverseSqlNodeList(sqlNodeList, inputColumns);
        return null;
    }

    @Override
    public SqlNode visit(SqlCall call) {
        if (call instanceof SqlBasicCall) {
            traverseSqlBasicCall(call, inputColumns);
        } else if (call instanceof SqlCase){
            traverseSqlCaseCall(call);
        } else if (call instanceof SqlWindow){
            traverseSqlWindowCall(call);
        }
        return null;
    }

    private void traverseSqlCaseCall(SqlCall call){
        // WHEN and THEN lists are rewritten element by element. The ELSE operand has no list slot,
        // so a replaced identifier or type is set as operand 3 of the case call, which is its ELSE
        // position.
        SqlNodeList whenList = ((SqlCase)call).getWhenOperands();
        traverseSqlNodeList(whenList, inputColumns);

        SqlNodeList thenList = ((SqlCase)call).getThenOperands();
        traverseSqlNodeList(thenList, inputColumns);

        SqlNode elseExpression = ((SqlCase)call).getElseOperand();
        if (elseExpression instanceof SqlIdentifier) {
            call.setOperand(3, getModifiedIdentifier(elseExpression, inputColumns));
        } else if(elseExpression instanceof SqlDataTypeSpec){
            call.setOperand(3, getModifiedDataType((SqlDataTypeSpec)elseExpression));
        }else if (elseExpression != null) {
            elseExpression.accept(new SqlExpressionVisitor(context, inputColumns, updateSimpleColumn));
        }
    }

    private void traverseSqlWindowCall(SqlCall call){
        // Only ORDER BY and PARTITION BY entries are rewritten.
        SqlNodeList orderList = ((SqlWindow)call).getOrderList();
        SqlNodeList partitionList = ((SqlWindow)call).getPartitionList();

        traverseSqlNodeList(orderList, inputColumns);
        traverseSqlNodeList(partitionList, inputColumns);
    }

    private void traverseSqlNodeList(SqlNodeList sqlNodeList, List<Entity> inputColumns){
        // i follows the current element's position, so each replacement lands in the slot it came
        // from.
        int i = 0;
        for(SqlNode operand: sqlNodeList) {
            if (operand instanceof SqlIdentifier) {
                sqlNodeList.set(i, getModifiedIdentifier(operand, inputColumns));
            } else if (operand instanceof SqlDataTypeSpec) {
                sqlNodeList.set(i, getModifiedDataType((SqlDataTypeSpec)operand));
            } else {
                operand.accept(new SqlExpressionVisitor(context, inputColumns, updateSimpleColumn));
            }
            i++;
        }
    }

    private void traverseSqlBasicCall(SqlCall call, List<Entity> inputColumns){
        List<SqlNode> operandList = call.getOperandList();
        int i = 0;
        for(SqlNode operand: operandList) {
            if (operand instanceof SqlIdentifier) {
                call.setOperand(i, getModifiedIdentifier(operand, inputColumns));
            } else if(operand instanceof SqlDataTypeSpec) {
                call.setOperand(i, getModifiedDataType((SqlDataTypeSpec)operand));
            } else {
                operand.accept(new SqlExpressionVisitor(context, inputColumns, updateSimpleColumn));
            }
            i++;
        }
        // updateUnsupportedFun runs only after every operand has been rewritten, so it sees the
        // renamed columns and types.
        context.getSqlUtils().updateUnsupportedFun(call, context);
    }

    private SqlIdentifier getModifiedIdentifier(SqlNode operand, List<Entity> inputColumns){
        // The identifier's full text, including any qualifier, goes to updateRenames, and double
        // quotes are then stripped from the result.
        String updateName = updateSimpleColumn ? context.getSqlUtils().updateRenames(operand.toString(), inputColumns) :
                context.getSqlUtils().updateRenames(operand.toString(), inputColumns, updateSimpleColumn);
        updateName = updateName.replaceAll("\"", "");
        SqlIdentifier sqlIdentifier = (SqlIdentifier) operand;

        // A two-part name such as t.col is cut to one part and then given the new name, so the
        // qualifier is dropped; for other lengths only the first part is replaced. The caller
        // stores the returned identifier back into the tree.
        if (((SqlIdentifier) operand).names.asList().size() == 2) {
            sqlIdentifier = ((SqlIdentifier) operand).skipLast(1);
        }
        SqlIdentifier updatedIdentifier = sqlIdentifier.setName(0, updateName);
        return updatedIdentifier;
    }

    private SqlDataTypeSpec getModifiedDataType(SqlDataTypeSpec sqlDataTypeSpec) {
        // Only INTEGER, compared ignoring case, is changed, e.g. CAST(x AS INTEGER) becomes CAST(x
        // AS int); any other type is returned as it is.
        if(!sqlDataTypeSpec.getTypeName().toString().equalsIgnoreCase("integer"))
            return sqlDataTypeSpec;
        SqlIdentifier typeName = sqlDataTypeSpec.getTypeName();
        SqlIdentifier updatedIdentifier = typeName.setName(0, "int");

        // A new spec is built from the renamed type identifier plus the original precision, scale,
        // charset, time zone and parser position.
        SqlDataTypeSpec modifiedDataType = new SqlDataTypeSpec(updatedIdentifier, sqlDataTypeSpec.getPrecision(),sqlDataTypeSpec.getScale(),
                sqlDataTypeSpec.getCharSetName(), sqlDataTypeSpec.getTimeZone(),sqlDataTypeSpec.getParserPosition());
        return modifiedDataType;
    }
}
