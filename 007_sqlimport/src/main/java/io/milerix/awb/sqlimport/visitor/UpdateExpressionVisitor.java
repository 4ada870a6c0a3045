/*
 * Rewrites an SQL expression's text by walking its Calcite parse tree and swapping each sub-call
 * whose text appears as a key in the context's unsupported-expression map for the mapped text. The
 * working string is threaded through the walk: each child node is visited by a fresh visitor
 * seeded with the string produced so far, and returns the updated string. Leaf nodes return the
 * string unchanged. Each call node first tries to replace its own text and then descends into its
 * operands, so an outer rewrite is attempted before any inner one.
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
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExpressionVisitor extends SqlBasicVisitor<String> {

    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    /**
     * Running expression text passed down from the enclosing node; null only for the top-level
     * visitor, in which case the visited node's own text becomes the starting string.
     */
    String parentExp;
    /**
     * Shared by every nested visitor; supplies the map from call text to replacement text.
     */
    VisitorContext context;

    public UpdateExpressionVisitor(VisitorContext context, String parentExp) {
        this.context = context;
        this.parentExp = parentExp;
    }

    @Override
    public String visit(SqlIdentifier sqlIdentifier) {
        // Leaves hold no calls to rewrite, so the accumulated text passes back unchanged.
        return parentExp == null ? sqlIdentifier.toString() : parentExp;
    }

    @Override
    public String visit(SqlLiteral sqlLiteral) {
        return parentExp == null ? sqlLiteral.toString() : parentExp;
    }

    @Override
    public String visit(SqlDataTypeSpec sqlDataTypeSpec) {
        return parentExp == null ? sqlDataTypeSpec.toString() : parentExp;
    }

    @Override
    public String visit(SqlIntervalQualifier sqlIntervalQualifier) {
        return parentExp == null ? sqlIntervalQualifier.toString() : parentExp;
    }

    @Override
    public String visit(SqlDynamicParam sqlDynamicParam) {
        return parentExp == null ? sqlDynamicParam.toString() : parentExp;
    }


    @Override
    public String visit(SqlNodeList sqlNodeList) {
        String exp = parentExp == null? sqlNodeList.toString() : parentExp;
        return traverseSqlNodeList(sqlNodeList, exp);
    }

    @Override
    public String visit(SqlCall call) {
        // Calls are matched against their own toString output, so a replacement only happens when
        // the parent string still contains that exact rendering.
        String exp = parentExp == null? call.toString() : parentExp;
        if (call instanceof SqlBasicCall) {
            // The replacement runs before the operands are walked. If this call is rewritten, its
            // inner calls usually no longer appear in the string, and their own lookups find
            // nothing to replace.
            exp = replaceUnsupportedExp(exp, call.toString());
            exp = traverseSqlBasicCall(call, exp);
        } else if (call instanceof SqlCase){
            exp = replaceUnsupportedExp(exp, call.toString());
            SqlNodeList whenList = ((SqlCase) call).getWhenOperands();
            SqlNodeList thenList = ((SqlCase) call).getThenOperands();
            SqlNode elseExpression = ((SqlCase) call).getElseOperand();
            exp = traverseSqlNodeList(whenList, exp);
            exp = traverseSqlNodeList(thenList, exp);
            if (elseExpression != null) {
                // ELSE is optional, so it is visited only when the CASE has one.
                exp = elseExpression.accept(new UpdateExpressionVisitor(context, exp));
            }
        } else if (call instanceof SqlWindow) {
            exp = replaceUnsupportedExp(exp, call.toString());
            SqlNodeList orderList = ((SqlWindow) call).getOrderList();
            SqlNodeList partitionList = ((SqlWindow) call).getPartitionList();
            exp = traverseSqlNodeList(orderList, exp);
            exp = traverseSqlNodeList(partitionList, exp);
        } else if (call instanceof SqlSelect) {
            // SELECT and JOIN nodes are never looked up in the map themselves; only their parts
            // are walked.
            exp = traverseSqlSelect(call, exp);
        } else if (call instanceof SqlJoin) {
            exp = traverseSqlJoin(call, exp);
        }
        return exp;
    }

    private String traverseSqlNodeList(SqlNodeList sqlNodeList, String exp) {
        for (SqlNode operand: sqlNodeList) {
            // Identifiers and literals are skipped because visiting them would return the same
            // string anyway.
            if (!(operand instanceof SqlIdentifier) &&
                    !(operand instanceof SqlLiteral)) {
                exp = operand.accept(new UpdateExpressionVisitor(context, exp));
            }
        }
        return exp;
    }

    private String traverseSqlBasicCall(SqlCall call, String exp) {
        List<SqlNode> operandList = call.getOperandList();
        for (SqlNode operand : operandList) {
            if (!(operand instanceof SqlIdentifier) &&
                    !(operand instanceof SqlLiteral)) {
                exp = operand.accept(new UpdateExpressionVisitor(context, exp));
            }
        }
        return exp;
    }

    // select statements
    private String traverseSqlSelect(SqlCall call, String exp) {
        // Parts are walked in the order FROM, WHERE, HAVING, then the select list, each seeded
        // with the result of the step before.
        SqlNode from = ((SqlSelect) call).getFrom();
        exp = traverseFrom(from, exp);
        // process where statments for sub query
        SqlNode where = ((SqlSelect) call).getWhere();
        if (where != null) {
            exp = where.accept(new UpdateExpressionVisitor(context, exp));
        }
        // process having for sub query
        SqlNode having = ((SqlSelect) call).getHaving();
        if (having != null) {
            exp = having.accept(new UpdateExpressionVisitor(context, exp));
        }
        // update select list expressions
        exp = traverseSqlNodeList(((SqlSelect) call).getSelectList(), exp);
        return exp;
    }

    private String traverseFrom(SqlNode from, String exp) {
        // The FROM node may itself be a join, a subquery or an identifier; dispatch picks the
        // matching visit method.
        exp = from.accept(new UpdateExpressionVisitor(context, exp));
        return exp;
    }

    private String traverseSqlJoin(SqlCall call, String exp) {
        SqlNode left = ((SqlJoin) call).getLeft();
        SqlNode right = ((SqlJoin) call).getRight();
        // The left side, then the right side, then the ON condition each get the string as updated
        // by the previous step.
        exp = traverseFrom(left, exp);
        exp = traverseFrom(right, exp);
        // process conditions
        if (((SqlJoin) call).getCondition() != null) {
            exp = ((SqlJoin) call).getCondition().accept(new UpdateExpressionVisitor(context, exp));
        }
        return exp;
    }

    private String replaceUnsupportedExp(String parentExp, String exp) {
        String replacedFunCall;
        // Both checks are needed: a map entry with no textual occurrence in the parent leaves the
        // string untouched.
        if (context.getUnsupportedExpMap().get(exp) != null &&
                parentExp.contains(exp)) {
            // Only the first occurrence is replaced. For example, parent "F(a) > 0" with key
            // "F(a)" mapped to "G(a)" gives index 0 and prefix "".
            int index = parentExp.indexOf(exp);
            replacedFunCall = String.format("%s%s", parentExp.substring(0, index),
                    context.getUnsupportedExpMap().get(exp));
            // add other expressions to the parent expression for eg. > 0
            if (index + exp.length() < parentExp.length()) {
                replacedFunCall = String.format("%s%s", replacedFunCall,
                        parentExp.substring(index + exp.length(), parentExp.length()));
            }
            return replacedFunCall;
        }
        return parentExp;
    }
}
