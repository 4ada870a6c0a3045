/*
 * Collects the source tables and pipeline parameters that a SQL statement reads, storing them in
 * the context's source table mapping. Tables come from FROM clauses and join sides. Identifiers
 * that start with "$" anywhere in the tree become parameters. WITH item names go into the
 * context's alias map, so references to them are not recorded as tables. Each descent creates a
 * new visitor over the same context, so everything accumulates there, and every visit returns
 * null.
 */
package io.milerix.awb.sqlimport.visitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.structure.TableIdentifier;

import java.util.Map;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWith;
import org.apache.calcite.sql.SqlWithItem;
import org.apache.calcite.sql.ddl.SqlCreateTable;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** Class used to get table identifiers from query. /*****/

public class SourceTableVisitor extends SqlBasicVisitor {
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    public VisitorContext context;

    public SourceTableVisitor(VisitorContext context) {
        this.context = context;
    }

    @Override
    public Object visit(SqlIdentifier sqlIdentifier) {
        String identifier = sqlIdentifier.toString();
        if (identifier.startsWith("$")) {
            context.getSourceTableMapping().getPipelineParameters().add(formatString(identifier.replace("$", "")));
        }
        return null;
    }

    @Override
    public Object visit(SqlNodeList sqlNodeList) {
        traverseSqlNodeList(sqlNodeList);
        return null;
    }

    @Override
    public Object visit(SqlLiteral sqlLiteral) {
        return null;
    }

    /**
     * INSERT visits only its source query. The other statement and expression kinds each go to
     * their own traversal below.
     */
    @Override
    public Object visit(SqlCall call) {
        // For ORDER BY only the wrapped query is visited, not the ordering list; the chain below
        // still runs, but none of its branches matches an order-by node.
        if (call instanceof SqlOrderBy){
            traverseOrderBy(call);
        } 
        if (call instanceof SqlSelect){
            traverseSelect(call);
        }else if (call instanceof SqlJoin) {
            traverseSqlJoinCall(call);
        }else if (call instanceof SqlCase){
            traverseSqlCase(call);
        }else if (call instanceof SqlBasicCall) {
            traverseSqlBasicCall(call);
        } else if (call instanceof SqlInsert) {
            ((SqlInsert) call).getSource().accept(new SourceTableVisitor(context));
        } else if ((call instanceof SqlWith)) {
            traverseWith(call);
        } else if (call instanceof SqlCreateTable && call.getOperandList().get(2) != null) {
            call.getOperandList().get(2).accept(new SourceTableVisitor(context));
        }
        return null;
    }

    private void extractSourceProperties(SqlNode from, VisitorContext context) {
        // We do not support creation of TableIdentifier if mapped in alias.
        if (context.getTableToAliasMap().containsKey(from.toString())) {
            return;
        }
        String schemaName = null;
        String tableName = "";
        // A name with more than two parts, e.g. db.schema.table, fails with IllegalStateException.
        // Two parts are read as schema and table; one part is a table with a null schema.
        Preconditions.checkState(((SqlIdentifier) from).names.size() <= 2, "Only schema name and tablename convention is supported");
        if (((SqlIdentifier) from).names.size() >= 2) {
            schemaName = ((SqlIdentifier) from).getComponent(0).getSimple();
            tableName = ((SqlIdentifier) from).getComponent(1).getSimple();
            // A schema or table name starting with "$" is rejected here instead of being treated
            // as a parameter.
            Preconditions.checkState(!schemaName.startsWith("$"), "Invalid schema name");
            Preconditions.checkState(!tableName.startsWith("$"), "Invalid table name");
        } else {
            tableName = ((SqlIdentifier) from).getComponent(0).getSimple();
        }
        // Example: Sales.Orders becomes schema "sales" and table "orders"; a null schema passes
        // through formatString unchanged.
        TableIdentifier table = new TableIdentifier(formatString(schemaName), formatString(tableName));

        context.getSourceTableMapping().getTables().add(table);
    }

    private void traverseSelect(SqlNode call){
        // FROM is read first, then WHERE, HAVING and the select list. GROUP BY is not visited.
        SqlNode from = ((SqlSelect) call).getFrom();
        traverseFrom(from);

        SqlNode where = ((SqlSelect) call).getWhere();
        // WHERE and HAVING are optional, so a null clause is skipped.
        if (where != null) {
            where.accept(new SourceTableVisitor(context));
        }

        SqlNode having = ((SqlSelect) call).getHaving();
        if (having != null) {
            having.accept(new SourceTableVisitor(context));
        }

        traverseSelectList(((SqlSelect) call).getSelectList());
    }

    private void traverseWith(SqlNode call){
        // One map collects every item name of this WITH, and it replaces whatever alias map the
        // context held before.
        Map<String, SqlNode> tableToAliasMap = Maps.newHashMap();
        for (SqlNode item : ((SqlNodeList) ((SqlWith) call).withList).getList()) {
            SqlWithItem sqlWithItem = (SqlWithItem) item;
            SqlNode name = sqlWithItem.name;
            SqlNode node = sqlWithItem.query;
            tableToAliasMap.put(name.toString(), node);
            // The map is set before each item's query is visited, so that query, later items and
            // the body all see this and earlier names. In WITH a AS (...), b AS (SELECT * FROM a),
            // no table is recorded for a.
            context.setTableToAliasMap(tableToAliasMap);

            // RECURSIVE CALL TO ACCEPT ON SELECT WITHIN WITH.
            node.accept(new SourceTableVisitor(context));
        }
        SqlNode node = ((SqlWith) call).body;
        node.accept(new SourceTableVisitor(context));
    }

    private void traverseSelectList(SqlNodeList sqlNodeList){
        for (SqlNode operand : sqlNodeList) {
            // A sub-select in the select list fails with IllegalStateException. Other items are
            // visited for "$" parameters.
            Preconditions.checkState(!(operand instanceof SqlSelect), "Select queries are not supported in select column list");
            operand.accept(new SourceTableVisitor(context));
        }
    }

    private void traverseFrom(SqlNode from){
        // A select without FROM, e.g. SELECT 1, records no table.
        if (from == null){
            return;
        }
        if (from instanceof SqlIdentifier) {
            extractSourceProperties(from, context);
        } else if (from instanceof SqlBasicCall && ((SqlBasicCall) from).getOperandList().get(0) instanceof SqlIdentifier) {
            extractSourceProperties(((SqlBasicCall) from).getOperandList().get(0), context);
        } else {
            from.accept(new SourceTableVisitor(context));
        }
    }

    private void traverseSqlJoinCall(SqlCall call){
        SqlNode left = ((SqlJoin) call).getLeft();
        SqlNode right = ((SqlJoin) call).getRight();

        // Each side goes through traverseFrom, so nested joins and aliased tables on either side
        // are handled like a plain FROM.
        traverseFrom(left);
        traverseFrom(right);

        // A join without a condition, such as a comma join, has a null condition and nothing more
        // to visit.
        if (((SqlJoin) call).getCondition() != null) {
            ((SqlJoin) call).getCondition().accept(new SourceTableVisitor(context));
        }
    }

    private void traverseSqlBasicCall(SqlNode sqlNode){
        if (sqlNode == null){
            return;
        }
        SqlBasicCall sqlCall = (SqlBasicCall) sqlNode;
        for (SqlNode operand : sqlCall.getOperandList()) {
            // Null operands are skipped.
            if (operand != null) {
                operand.accept(new SourceTableVisitor(context));
            }
        }
    }

    private void traverseSqlCase(SqlNode call){
        SqlNodeList whenList = ((SqlCase)call).getWhenOperands();
        SqlNodeList thenList = ((SqlCase)call).getThenOperands();
        SqlNode elseExpression = ((SqlCase)call).getElseOperand();

        traverseSqlNodeList(whenList);
        traverseSqlNodeList(thenList);
        // A case without an else operand has nothing more to traverse.
        if (elseExpression != null) {
            elseExpression.accept(new SourceTableVisitor(context));
        }
    }

    /**
     * Null stays null. Otherwise backticks are removed, then the result is lowercased and trimmed,
     * e.g. " `Orders` " gives "orders".
     */
    private String formatString(String s) {
        if (s == null) {
            return s;
        }
        return s.replaceAll("`", "").toLowerCase().trim();
    }

    private void traverseOrderBy(SqlNode call){
        SqlNode sqlNode = ((SqlOrderBy) call).query;
        sqlNode.accept(new SourceTableVisitor(context));
    }

    private void traverseSqlNodeList(SqlNodeList sqlNodeList){
        // Null list elements are skipped.
        for (SqlNode operand : sqlNodeList) {
            if (operand != null) {
                operand.accept(new SourceTableVisitor(context));
            }
        }
    }
}
