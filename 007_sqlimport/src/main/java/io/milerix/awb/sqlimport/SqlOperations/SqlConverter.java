/*
 * Shared base for the converters that turn Calcite SQL trees into pipeline nodes. Nodes, edges,
 * unique node names and the node, port and anonymous column counters all live in the
 * VisitorContext passed to each method, so every converter writes into one graph. Select lists
 * become ordered alias-to-expression maps: an AS clause supplies the alias, otherwise a generated
 * anonymous_col_N name is used. Bare columns are renamed through updateRenames against the input
 * entities, while complex expressions are rendered through the two expression visitors. Helpers
 * also resolve names back from expressions, look up renamed columns and split table identifiers.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.structure.TableIdentifier;
import io.milerix.awb.sqlimport.visitor.SqlExpressionVisitor;
import io.milerix.awb.sqlimport.visitor.UpdateExpressionVisitor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SqlConverter {

  /**
   * The logger is per instance and named after the concrete subclass.
   */
  protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

  /**
   * Registers a node once per id; a repeat call with the same id does nothing. A clashing name
   * gets the current node counter appended, e.g. a second "filter" with counter 7 becomes
   * "filter_7", and the state check fails if that suffixed name is also taken. The counter
   * advances for each newly added node, renamed or not.
   */
  public void addNodeToPipeline(PipelineNode node, VisitorContext context) {
    LOGGER.debug("Adding node : {}", node.getName());
    if(context.getNodes().containsKey(node.getId()))
      return;
    context.getNodes().put(node.getId(), node);
    String name = node.getName();
    if(context.getNodeNames().contains(name)){
      name = String.format("%s_%d", name, context.getNodeUniqueId());
      node.setName(name);
    }
    Preconditions.checkState(context.getNodeNames().add(name));
    context.incrementNodeUniqueId();
  }

  /**
   * Registers the child before linking it; the parents are not registered here.
   */
  public void updatePipeline(List<PipelineNode> parents, PipelineNode child, VisitorContext context){
    addNodeToPipeline(child, context);
    updatePipelineGraph(parents, child, context);
  }

  /**
   * Adds one edge from each parent to the child with no check for an existing edge, so calling it
   * twice duplicates edges.
   */
  public void updatePipelineGraph(List<PipelineNode> parents, PipelineNode child, VisitorContext context){
    parents.forEach(parent -> {
      Pipeline.PipelineEdge edge = new Pipeline.PipelineEdge();
      edge.setFrom(parent.getId());
      edge.setTo(child.getId());
      context.getEdges().add(edge);
    });
  }

  /**
   * Names the first column of an inner SELECT, in select-list order. A bare column (value equal to
   * key, ignoring case) returns that column; an aliased expression returns its alias; a generated
   * alias is resolved back through the anonymous column map by its expression text. An empty
   * select list gives null.
   */
  public String getInnerColumnEntity(List<Entity> inputEntities, SqlNode innerNode, VisitorContext context){
    SqlSelect sqlSelect = (SqlSelect) innerNode;
    Map<String, String> selectExpressions = getSelectExpressions(sqlSelect.getSelectList(), inputEntities, context);
    Iterator iterator = selectExpressions.entrySet().iterator();
    if(iterator.hasNext()){
      Map.Entry<String, String> innerColumn = (Map.Entry<String, String>) iterator.next();
      if(innerColumn.getValue().equalsIgnoreCase(innerColumn.getKey())) return innerColumn.getValue();
      String alias = innerColumn.getKey();
      // getAnonymousColumnName returns the first name whose expression matches, which may be a
      // name registered earlier for the same text.
      return isAnonymousColumn(alias) ? getAnonymousColumnName(innerColumn.getValue(), context) : alias ;
    }
    return null;
  }

  /**
   * Returns an insertion-ordered map of alias to expression. If any item is a star, only the input
   * columns are listed, by given name, and the other select items are ignored.
   */
  public Map<String, String> getSelectExpressions(SqlNodeList selectList, List<Entity> inputColumns, VisitorContext context){
    Map<String, String> expressions = Maps.newLinkedHashMap();
    //add all the column
    if(containsStar(selectList)){
      for(Entity column : inputColumns){
        expressions.put(column.getGivenName(), column.getGivenName());
      }
      return expressions;
    }
    for(SqlNode select : selectList){
      if(select instanceof SqlIdentifier){
        // A bare column is stored under its renamed name, as both key and value.
        String column = context.getSqlUtils().updateRenames(select.toString(), inputColumns);
        expressions.put(column, column);
      }else{
        addAllSelectExpression(expressions, select, inputColumns, context);
      }

    }
    return expressions;
  }

  /**
   * Any string with this prefix counts, including a user alias that happens to start with it.
   */
  public boolean isAnonymousColumn(String s){
    if(s.startsWith("anonymous_col")) return true;
    return false;
  }

  /**
   * Searches by expression text, ignoring case; returns an empty string when no generated name
   * matches.
   */
  public String getAnonymousColumnName(String exp, VisitorContext context){
    String columnName = "";
    for(Map.Entry<String, String> select : context.getAnonymousColumnMap().entrySet()){
      if(select.getValue().equalsIgnoreCase(exp)) return select.getKey();
    }
    return columnName;
  }

  /**
   * True for any identifier whose text contains a star, so t.* counts as well as *.
   */
  public boolean containsStar(SqlNodeList selectList){
    for(SqlNode sqlNode : selectList){
      if(sqlNode instanceof SqlIdentifier){
        String column = ((SqlIdentifier) sqlNode).toString();
        if(column.contains("*")) return true;
      }
    }
    return false;
  }

  public Map<String, String> addAllSelectExpression(Map<String, String> expressions, SqlNode exp, List<Entity> inputColumns, VisitorContext context){
    fetchExpressionFromNode(expressions, exp, inputColumns, context);
    return expressions;
  }

  /**
   * The per-call keyToSqlNode map is discarded; callers get only the alias-to-expression entries.
   */
  public Map<String, String> fetchExpressionFromNode(Map<String, String> expressions, SqlNode exp, List<Entity> inputColumns, VisitorContext context){
    Map<String,SqlNode> keyToSqlNode = Maps.newHashMap();
    fetchExpressionFromSqlNode(expressions, exp, inputColumns, context, keyToSqlNode);
    return expressions;
  }

  /**
   * Adds exactly one entry to expressions. With AS, the formatted second operand is the alias and
   * the first operand the expression; without it, a new anonymous_col_N name is taken from the
   * counter. A bare column is stored renamed; anything else goes through SqlExpressionVisitor and
   * is then rendered by UpdateExpressionVisitor.
   */
  public Map<String, String> fetchExpressionFromSqlNode(Map<String, String> expressions, SqlNode exp, List<Entity> inputColumns, VisitorContext context, Map<String, SqlNode> keyToSqlNode){
    String alias;
    SqlNode expression;
    boolean isAnonymousColumn = false;
    if(context.getSqlUtils().isSqlAsOperator(exp)){
      alias = context.getSqlUtils().formatString(((SqlBasicCall)exp).getOperandList().get(1).toString());
      expression = ((SqlBasicCall)exp).getOperandList().get(0);
    }
    else{
      alias = String.format("anonymous_col_%s", context.getAnonymousColumnId());
      expression = exp;
      isAnonymousColumn = true;
      context.incrementAnonymousColumnId();
    }
    if(expression instanceof SqlIdentifier){
      expressions.put(alias, context.getSqlUtils().updateRenames(expression.toString(), inputColumns));
      keyToSqlNode.put(alias, expression);
    }else{
      expression.accept(new SqlExpressionVisitor(context, inputColumns));
      keyToSqlNode.put(alias, expression);
      String updatedFun = expression.accept(new UpdateExpressionVisitor(context,null));
      expressions.put(alias, updatedFun);
      // Only complex unaliased expressions are registered for reverse lookup; a bare column under
      // a generated name is not.
      if(isAnonymousColumn) context.getAnonymousColumnMap().put(alias, updatedFun);
    }
    return expressions;
  }

  /**
   * Same as the four-argument form with updateSimpleColumn set to true.
   */
  public String updateExpressionWithRenames(SqlNode call, PipelineNode node, VisitorContext context){
    return updateExpressionWithRenames(call, node, context, true);
  }

  /**
   * Renames come from the node's input entities; the flag is handed to SqlExpressionVisitor and
   * has no effect on bare identifiers.
   */
  public String updateExpressionWithRenames(SqlNode call, PipelineNode node, VisitorContext context,
                                            boolean updateSimpleColumn){
    String updatedFun;
    if(call instanceof SqlIdentifier){
      updatedFun = context.getSqlUtils().updateRenames(call.toString(), node.getInputEntities());
    }else {
      call.accept(new SqlExpressionVisitor(context, node.getInputEntities(), updateSimpleColumn));
      updatedFun = call.accept(new UpdateExpressionVisitor(context,null));
    }
    return updatedFun;
  }

  public boolean isInputColumn(List<Entity> inputColumns, String column){
    for(Entity e : inputColumns){
      if(e.getGivenName().equalsIgnoreCase(column)) return true;
    }
    return false;
  }

  /**
   * Builds a source node for a table reference and registers it; no edges are created here.
   */
  protected PipelineNode getInputTable(SqlNode sqlNode, VisitorContext context){
    PipelineNode node = new SqlSourceConverter().convertSourceTableQuery(sqlNode, context);
    addNodeToPipeline(node, context);
    return node;
  }

  /**
   * Finds the name this node gives to a column coming from innerNode, matching the input name
   * ignoring case; falls back to the column text when no entity matches.
   */
  protected String getRenamedName(PipelineNode node, PipelineNode innerNode, String column){
    for(Entity e : node.getInputEntities()){
      if(e.getInputName().equalsIgnoreCase(column) && e.getFromNodeId().equalsIgnoreCase(innerNode.getId())) return e.getGivenName();
    }
    return column;
  }

  /**
   * Copies the current node and port counters without advancing them; addNodeToPipeline advances
   * the node counter later.
   */
  protected void setNodeContext(NodeContext nodeContext, List<PipelineNode> parents, VisitorContext context){
    nodeContext.setNodeId(context.getNodeUniqueId());
    nodeContext.setPortId(context.getPortUniqueId());
    nodeContext.setParents(parents);
    nodeContext.setNodeToAliasMap(context.getNodeToAliasMap());
    nodeContext.setSqlConverterUtils(context.getSqlUtils());
  }

  /**
   * Same case-insensitive given-name check as isInputColumn, with the arguments reversed.
   */
  protected boolean columnExists(String name, List<Entity> columns){
    for(Entity e : columns){
      if(name.equalsIgnoreCase(e.getGivenName())) return true;
    }
    return false;
  }

  /**
   * Splits a one- or two-part identifier: sales.orders gives schema sales and table orders, while
   * orders alone gets schema "default". Both parts pass through formatString. Three or more parts
   * fail the state check.
   */
  protected TableIdentifier convertToTable(SqlIdentifier sqlIdentifier, VisitorContext context){
    String schemaName = "default";
    String tableName;
    Preconditions.checkState(sqlIdentifier.names.size()<=2, "Only schemaName.tableName convention is supported");

    if(sqlIdentifier.names.size()>=2){
      schemaName = sqlIdentifier.getComponent(0).getSimple();
      tableName = sqlIdentifier.getComponent(1).getSimple();
    }else {
      tableName = sqlIdentifier.getComponent(0).getSimple();
    }
    TableIdentifier table = new TableIdentifier(context.getSqlUtils().formatString(schemaName), context.getSqlUtils().formatString(tableName));
    return table;
  }

}
