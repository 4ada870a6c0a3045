/*
 * Turns one SELECT with GROUP BY, aggregate calls or HAVING into an AggregateNode whose context
 * carries two maps: group keys (output alias to rewritten expression) and aggregate expressions
 * (alias to rewritten expression, plus the HAVING condition under a reserved key). Positional keys
 * such as GROUP BY 2 are resolved against the select list, and rollup calls are flattened into
 * plain keys. Select items already used as group keys are left out of the aggregate map. Aliases
 * come from AS clauses or from the shared anonymous_col_N counter in VisitorContext, and generated
 * names for complex expressions are recorded in the context's anonymous column map. The node
 * context is set up before the maps are built, and the node is configured only when at least one
 * map has content.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.AggregateNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.AggregateContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.SqlExpressionVisitor;
import io.milerix.awb.sqlimport.visitor.UpdateExpressionVisitor;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInternalOperator;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlSelect;

public class SqlAggregateConverter extends SqlNodeConverter {

  /**
   * Key in the aggregate expression map that holds the rewritten HAVING condition; a select item
   * aliased with the same name shares this key and is overwritten by the condition, which is put
   * last.
   */
  public static final String HAVING_CONDITION = "temp_having_condition";

  /**
   * Treats the incoming node as the only parent and expects the SQL node to be a SqlSelect;
   * returns null when the query has neither group keys nor aggregate expressions, so the caller
   * must handle that case.
   */
  @Override
  public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlCall, VisitorContext context) {
    List<PipelineNode> parents = Lists.newArrayList(fromNode);
    SqlSelect sqlSelect = (SqlSelect) sqlCall;
    AggregateNode node = createAggregateNode(parents, sqlSelect, context);
    return node;
  }

  private AggregateNode createAggregateNode(List<PipelineNode> parents, SqlSelect sqlSelect, VisitorContext context) {
    LOGGER.debug("Creating aggregate node..");
    NodeContext<PipelineNode> nodeContext = new AggregateContext();
    // Node and port ids and the alias map are copied from the shared context before preConfigure
    // runs.
    setNodeContext(nodeContext, parents, context);
    NodeConfig<AggregateContext> config = new AggregateNode();
    AggregateNode node = (AggregateNode) config;
    config.preConfigure((AggregateContext) nodeContext);
    // Maps expression text to its AS alias, a bare column to itself, and an unaliased expression
    // to null; used only to pick names for group keys.
    Map<String, String> selectListWithAlias = convertSelectList(sqlSelect.getSelectList(), context);
    // Group key texts are captured here, as written and after positional lookup, before
    // getGroupByExpressions reshapes the group list by replacing rollup entries.
    List<String> groupByExpressions = Lists.newArrayList();
    if (sqlSelect.getGroup() != null) {
      for (SqlNode groupBy : sqlSelect.getGroup()) {
        // A rollup gives each of its operands, as getGroupByExpressions flattens it.
        List<SqlNode> keys = isRollup(groupBy) ? ((SqlBasicCall) groupBy).getOperandList() : Lists.newArrayList(groupBy);
        for (SqlNode key : keys) {
          groupByExpressions.add(getGroupByExpressionFromIndex(sqlSelect.getSelectList(), key, context).toString());
        }
      }
    }

    // Note : Alias here would be anonymous_col_<value> if it is used directly.
    Map<String, String> groupBys = getGroupByExpressions(sqlSelect.getGroup(), selectListWithAlias,
        node.getInputEntities(), context, sqlSelect.getSelectList());
    Map<String, String> aggExpressions = Maps.newHashMap();
    // The returned map is the same object as aggExpressions, so the emptiness test below also sees
    // a HAVING condition; a query with only HAVING still yields a node.
    Map<String, String> expression = addAggDerivedExpression(aggExpressions,
        sqlSelect.getGroup(), sqlSelect.getSelectList(), node.getInputEntities(), sqlSelect.getHaving(), groupByExpressions, context);
    if (groupBys.isEmpty() && aggExpressions.isEmpty()) {
      return null;
    }
    ((AggregateContext) nodeContext).setGroupBys(groupBys);
    ((AggregateContext) nodeContext).setAggExpression(expression);
    //configure Pipeline node
    config.configure((AggregateContext) nodeContext);
    config.postConfigure((AggregateContext) nodeContext);
    return node;

  }


  // Note : Alias here would be anonymous_col_<value> if it is used directly.
  private Map<String, String> getGroupByExpressions(SqlNodeList groupByList, Map<String, String> selectList,
                                                    List<Entity> inputColumns, VisitorContext context, SqlNodeList selectColumns) {
    // Builds the group-key map: each key, after positional lookup, is stored under its select
    // alias or, when it has none, under a generated anonymous name; bare columns with no alias are
    // stored under their own renamed name instead. Keys sharing an alias overwrite each other. A
    // null group list yields an empty map.
    Map<String, String> aliasToExpressionToMap = Maps.newHashMap();
    // rollupPosition always equals the loop index, so each rollup is replaced at its own position.
    int rollupPosition = 0;
    if (groupByList == null) return aliasToExpressionToMap;

    List<SqlNode> elementList = groupByList.getList();
    //for rollup operations
    for (int i=0; i<elementList.size(); ++i) {
      SqlNode element = elementList.get(i);
      if (isRollup(element)) {
        // Flattening mutates the caller's SqlNodeList: for GROUP BY ROLLUP(a, b), c the list
        // becomes a, c, b.
        getRollupList(groupByList, element, rollupPosition);
      }
      rollupPosition++;
    }

    // Iterates the list after flattening, so the appended rollup operands are processed too.
    for (SqlNode groupBy : groupByList) {
      groupBy = getGroupByExpressionFromIndex(selectColumns, groupBy, context);
      // For a key that is not selected, or selected without an alias, this consumes an anonymous
      // id even when the identifier branch later swaps the name for the column name.
      String alias = getAliasForGroupBy(groupBy, selectList, context);
      if (groupBy instanceof SqlIdentifier) {
        // Both the key and its alias are mapped through the input entities' renames, so the stored
        // names match the columns this node receives.
        String columnName = context.getSqlUtils().updateRenames(groupBy.toString(), inputColumns);
        alias = context.getSqlUtils().updateRenames(alias, inputColumns);
        // For GROUP BY region with region selected unaliased, the alias is already region because
        // convertSelectList maps identifiers to themselves; if region is not selected, the
        // generated anonymous name is replaced by region.
        alias = isAnonymousColumn(alias) ? columnName : alias;
        aliasToExpressionToMap.put(alias, columnName);
      } else {
        //complex expression
        groupBy.accept(new SqlExpressionVisitor(context, inputColumns));
        // The first visitor walks the key with the input entities, then the second renders the
        // expression string stored in the map.
        String updatedFun = groupBy.accept(new UpdateExpressionVisitor(context, null));
        // Only generated names are registered, so getAnonymousColumnName can later map this
        // expression text back to its name.
        if (isAnonymousColumn(alias)) {
          context.getAnonymousColumnMap().put(alias, updatedFun);
        }
        aliasToExpressionToMap.put(alias, updatedFun);
      }
    }
    return aliasToExpressionToMap;
  }

  /**
   * Duplicate select texts keep the last alias seen.
   */
  private Map<String, String> convertSelectList(SqlNodeList selectList, VisitorContext context) {
    Map<String, String> expressions = Maps.newHashMap();
    for (SqlNode select : selectList) {
      if (select instanceof SqlIdentifier) {
        String column = select.toString();
        expressions.put(column, column);
      } else if (context.getSqlUtils().isSqlAsOperator(select)) {
        expressions.put(((SqlBasicCall) select).getOperandList().get(0).toString(),
            ((SqlBasicCall) select).getOperandList().get(1).toString());
      } else {
        // The null value makes getAliasForGroupBy generate a name for this expression.
        expressions.put(select.toString(), null);
      }
    }
    return expressions;
  }

  /**
   * Adds one entry per select item that is neither a bare column, nor accepted by isProjection,
   * nor matching a group key; each entry is keyed by its AS alias or a new anonymous name and
   * holds the rewritten expression.
   */
  private Map<String, String> addAggDerivedExpression(Map<String, String> expressions, SqlNodeList groupBy,
                                                      SqlNodeList selectList, List<Entity> inputColumns, SqlNode having,
                                                      List<String> groupByExpressions, VisitorContext context) {

    for (SqlNode exp : selectList) {
      if (!(exp instanceof SqlIdentifier)
          && !context.getSqlUtils().isProjection(exp)) {
        // For an aliased item only the inner expression is compared with the group keys; the alias
        // is ignored.
        SqlNode expression = context.getSqlUtils().isSqlAsOperator(exp)
            ? ((SqlBasicCall) exp).getOperandList().get(0) : exp;
        // Matching is case-insensitive on expression text, so "SUM(a)" in both the select list and
        // GROUP BY becomes a group key and is not added again as an aggregate. Keys are matched as
        // written and as the group-by rewrite left them: a positional key is the select item
        // itself, whose columns that rewrite renamed in place.
        boolean existsGroupBy = groupByExpressions.stream().anyMatch(expression.toString()::equalsIgnoreCase)
            || isGroupByExpression(expression.toString(), groupBy, selectList, context);
        if (!existsGroupBy) {
          LOGGER.info("Not a group by expression {} Adding to aggregate expression", expression);
          fetchExpressionFromNode(expressions, exp, inputColumns, context);
        } else {
          LOGGER.info("Already added expression {} to group by", expression);
        }
      }
    }
    if (having != null) {
      Map<String, String> havingExp = Maps.newHashMap();
      // HAVING goes through the same conversion as a select item, so it also takes an anonymous id
      // unless it is an AS call; the temporary map receives exactly one entry, whose value the
      // loop below picks up.
      fetchExpressionFromNode(havingExp, having, inputColumns, context);
      String havingCondition = "";
      for (Map.Entry<String, String> exp : havingExp.entrySet()) {
        havingCondition = exp.getValue();
      }
      expressions.put(HAVING_CONDITION, havingCondition);
    }

    return expressions;
  }

  /**
   * Compares the text against every group key after positional lookup, ignoring case; it sees the
   * list as getGroupByExpressions left it, with rollups already flattened.
   */
  private boolean isGroupByExpression(String expression, SqlNodeList groupByList, SqlNodeList selectColumns, VisitorContext context) {
    if (groupByList != null) {
      for (SqlNode groupBy : groupByList) {
        groupBy = getGroupByExpressionFromIndex(selectColumns, groupBy, context);
        if (expression.equalsIgnoreCase(groupBy.toString())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Resolves a 1-based positional key to the select item it names; any other key is returned
   * unchanged. For SELECT a, SUM(b) AS s ... GROUP BY 2, index 2 picks SUM(b) AS s and the AS
   * branch returns SUM(b). An item accepted by isProjection yields its second operand instead.
   */
  private SqlNode getGroupByExpressionFromIndex(SqlNodeList selectColumns, SqlNode groupBy, VisitorContext context) {
    if (groupBy instanceof SqlNumericLiteral) {
      //group by 1,2,3 ..
      int index = Integer.parseInt(groupBy.toString());
      SqlNode sqlNode = null;
      try {
        sqlNode = selectColumns.get(index - 1);
      } catch (Exception e) {
        LOGGER.info("Exception while fetching group by expression from index");
        // An out-of-range position is logged and rethrown unchecked, so conversion of the whole
        // query stops here.
        Throwables.propagate(e);
      }
      if (context.getSqlUtils().isProjection(sqlNode)) {
        groupBy = ((SqlBasicCall) sqlNode).getOperandList().get(1);
      } else if (context.getSqlUtils().isSqlAsOperator(sqlNode)) {
        groupBy = ((SqlBasicCall) sqlNode).getOperandList().get(0);
      } else {
        groupBy = selectColumns.get(index - 1);
      }
    }
    return groupBy;
  }

  /**
   * A select alias is reused only when the key's text is a select key with a non-null value;
   * otherwise a fresh anonymous_col_N name is built from the shared counter, which is then
   * advanced so the next caller gets N+1.
   */
  private String getAliasForGroupBy(SqlNode groupBy, Map<String, String> selectList, VisitorContext context) {
    LOGGER.info("Getting alias for {}", groupBy.toString());
    String alias;
    if (selectList.containsKey(groupBy.toString())
        && selectList.get(groupBy.toString()) != null) {
      alias = selectList.get(groupBy.toString());
    } else {
      alias = String.format("anonymous_col_%s", context.getAnonymousColumnId());
      context.incrementAnonymousColumnId();
    }
    return alias;
  }

  /**
   * Any call whose operator is a SqlInternalOperator is treated as a rollup.
   */
  private boolean isRollup(SqlNode element) {
    return element instanceof SqlBasicCall && ((SqlBasicCall) element).getOperator() instanceof SqlInternalOperator;
  }

  private void getRollupList(SqlNodeList groupByList, SqlNode element, int rollupPosition) {
    List<SqlNode> operandList = ((SqlBasicCall)element).getOperandList();
    boolean rollupFlag = false;
    for (SqlNode operand : operandList) {
      if (!rollupFlag) {
        // The first operand takes the rollup's slot so positions of later keys stay put; the other
        // operands are appended at the end.
        groupByList.set(rollupPosition, operand);
        rollupFlag = true;
      } else {
        groupByList.add(operand);
      }
    }
  }
}
