/*
 * Turns a SELECT's WHERE condition into a chain of filter nodes after fromNode. IN and EXISTS
 * leaves are skipped. Each other leaf goes through FilterConditionVisitor, which fills
 * sqlToNodeMap with nodes for any subqueries it finds. A leaf with no subqueries becomes a plain
 * filter on fromNode. A leaf with subqueries cross-joins them onto fromNode and filters the join
 * output, with subquery references rewritten to renamed join columns. The two column maps are
 * shared across all leaves, and each new node becomes the next leaf's fromNode.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.FilterNode;
import io.milerix.awb.pipeline.dto.JoinNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.FilterContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.FilterConditionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlFilterConverter extends SqlNodeConverter {

    /**
     * Instance field, so each converter gets its own logger named after its runtime class.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlNode, VisitorContext context) {
        // Holds the leaf conditions to convert, in the order they appear.
        List<SqlNode> filterQueryOpList = new ArrayList<>();
        // Stays null if every leaf is an IN or EXISTS condition, so the method can return null.
        PipelineNode node = null;
        SqlNode filterQuery = context.getSqlUtils().getFilterQuery(sqlNode);
        // Maps a subquery's SQL node to its inner column name; convertComplexFilterQuery
        // overwrites each value with the column's name after the join.
        Map<SqlNode, String> sqlNodeToInnerColumn = Maps.newLinkedHashMap();
        // Maps a pair of a subquery's pipeline node and its text in the expression to a column
        // name; replaceSubQueryWithInnerColumn uses it to rewrite the expression.
        Map<ImmutablePair<PipelineNode,String>, String> sqlToInnerColumn = Maps.newLinkedHashMap();
        // Only when the exists flag is set is an AND tree split into its leaf conditions;
        // otherwise the whole condition becomes one filter. A top-level OR is kept whole as one
        // filter.
        if (context.isExistsFlag() && filterQuery instanceof SqlBasicCall &&
                ((SqlBasicCall)filterQuery).getOperator().getName().equals(SqlKind.AND.name())){
            // For example, `a > 1 AND (b = 2 AND c IN (...))` flattens to `a > 1`, `b = 2` and the
            // IN call, which is then skipped.
            getOperandsRecursively(((SqlBasicCall)filterQuery).getOperandList(), filterQueryOpList, context);
        } else {
            filterQueryOpList.add(filterQuery);
        }
        for (SqlNode listItem : filterQueryOpList){
          // Only SqlBasicCall leaves are checked for IN or EXISTS; a bare identifier or literal
          // goes on to the visitor.
          if (listItem instanceof SqlBasicCall && (context.getSqlUtils().isInOperator((SqlBasicCall) listItem) || context.getSqlUtils().isExistOperator((SqlBasicCall) listItem))){
            //IN and EXISTS conditions are not converted into filter nodes here.
            continue;
        }
        // A fresh map for each leaf, so subqueries from an earlier leaf are not joined again.
        Map<SqlNode, PipelineNode> sqlToNodeMap = Maps.newLinkedHashMap();
        // filterQuery is reused to hold the current leaf, because both later branches build their
        // expression from it.
        filterQuery = listItem;
        filterQuery.accept(new FilterConditionVisitor(sqlToNodeMap, context, sqlNodeToInnerColumn, sqlToInnerColumn));
        if (sqlToNodeMap.isEmpty()) {
            // fromNode is passed in both positions, matching the two-element parent list the
            // subquery path builds from the join node and fromNode.
            List<PipelineNode> parents = Lists.newArrayList(fromNode, fromNode);
            node = addFilterNode(parents, sqlToInnerColumn, context, filterQuery, false, false);
            updatePipeline(Lists.newArrayList(fromNode), node, context);
            // Chains the next leaf's filter after this one.
            fromNode = node;
            continue;
        }
        node = convertComplexFilterQuery(fromNode, filterQuery, sqlToNodeMap, context, sqlNodeToInnerColumn, sqlToInnerColumn);
        fromNode = node;
          }
        return node;
    }

    /**
     * Collects the leaves of an AND tree depth-first, left to right. Only AND is descended, so an
     * OR node is added whole as one leaf.
     */
    public void getOperandsRecursively(List<SqlNode> filterList, List<SqlNode> filterQueryOpList
            , VisitorContext context){
        for (SqlNode node : filterList){
            if (node instanceof SqlBasicCall && ((SqlBasicCall)node).getOperator().getName().equals(SqlKind.AND.name())){
                getOperandsRecursively(((SqlBasicCall)node).getOperandList(), filterQueryOpList, context);
            } else {
                filterQueryOpList.add(node);
            }
        }
    }

    /**
     * Builds a join with fromNode as its left input and one cross-joined right relation per
     * subquery node, then a filter over the join whose expression refers to renamed subquery
     * columns.
     */
    private PipelineNode convertComplexFilterQuery(PipelineNode fromNode, SqlNode filterQuery,
                                                   Map<SqlNode, PipelineNode> sqlToNodeMap,
                                                   VisitorContext context,
                                                   Map<SqlNode, String> sqlNodeToInnerColumn,
                                                   Map<ImmutablePair<PipelineNode,String>, String> sqlToInnerColumn
    ){
            // Port ids restart at 0 for the left input and go up by one for each right relation;
            // two subqueries get ports 1 and 2.
            context.setPortUniqueId(0);
            SqlJoinConverter joinConverter = new SqlJoinConverter();
            JoinNode joinNode = (JoinNode) joinConverter.getJoinNode(Lists.newArrayList(fromNode), context);
            addNodeToPipeline(joinNode, context);

            //Add left edge from parent
            updatePipelineGraph(Lists.newArrayList(fromNode), joinNode, context);


            for (Map.Entry<SqlNode, PipelineNode> right : sqlToNodeMap.entrySet()){
                context.incrementPortUniqueId();
                joinConverter.addRightRelation(joinNode, right.getValue(), context, SqlJoinConverter.CROSS_JOIN, null);
                // Runs after addRightRelation so the join already holds the subquery's columns
                // when the renamed inner column is looked up.
                String renamedColumn = getRenamedName(joinNode,right.getValue(), sqlNodeToInnerColumn.get(right.getKey()));
                updatePipelineGraph(Lists.newArrayList(right.getValue()), joinNode, context);
                sqlNodeToInnerColumn.put(right.getKey(), renamedColumn);
            }



            // Passing true makes addFilterNode rewrite subquery references against parents.get(0),
            // which is the join node.
            FilterNode node = addFilterNode(Lists.newArrayList(joinNode, fromNode), sqlToInnerColumn, context, filterQuery, true, false);
            updatePipeline(Lists.newArrayList(joinNode), node, context);
            return node;

    }

    /**
     * Builds a filter node through the preConfigure, configure and postConfigure cycle. The
     * expression is set on the context between preConfigure and configure. For HAVING, call and
     * sqlToInnerColumn are ignored and a fixed expression on temp_having_condition is used.
     */
    public FilterNode addFilterNode(List<PipelineNode> parents, Map<ImmutablePair<PipelineNode,String>, String> sqlToInnerColumn, VisitorContext context, SqlNode call, boolean complexFilterQuery, boolean isHaving) {

        NodeContext<PipelineNode> nodeContext = new FilterContext();
        setNodeContext(nodeContext, parents, context);
        String updatedFun;

        NodeConfig<FilterContext> config = new FilterNode();
        config.preConfigure((FilterContext) nodeContext);
        if (!isHaving) {
            updatedFun = updateExpressionWithRenames(call, (FilterNode) config, context);
            // Only the subquery path rewrites subquery text into renamed inner columns.
            updatedFun = complexFilterQuery ? replaceSubQueryWithInnerColumn(updatedFun, sqlToInnerColumn, parents.get(0)) : updatedFun;
        } else {
            updatedFun = String.format("%s = true", "temp_having_condition");
        }
        ((FilterContext) nodeContext).setExpression(updatedFun);
        config.configure((FilterContext) nodeContext);
        config.postConfigure((FilterContext) nodeContext);

        return (FilterNode) config;
    }

    /**
     * Adds a new condition to a filter's original expression with AND; "a > 1" plus "b = 2" gives
     * "a > 1 AND b = 2".
     */
    public void updateFilterExp(FilterNode endNode, SqlNode node, VisitorContext context){
        String oldExpr = endNode.getOriginalExpression();
        String newExpr = updateExpressionWithRenames(node, endNode, context);
        String modExpr = String.format("%s AND %s",oldExpr, newExpr);
        endNode.getProperties().setExpression(modExpr);

    }

    /**
     * For each map entry, every occurrence of the entry's SQL text in the expression is replaced
     * with the column's name as renamed against the given node. An absent text is only logged at
     * debug level, and the replace then changes nothing.
     */
    private String replaceSubQueryWithInnerColumn(String updatedFun, Map<ImmutablePair<PipelineNode,String>, String> sqlToInnerColumn, PipelineNode node){
           String updatedExp = updatedFun;
           for (Map.Entry<ImmutablePair<PipelineNode,String>, String> innerColumn : sqlToInnerColumn.entrySet()){
               if (!updatedFun.contains(innerColumn.getKey().getValue())){
                   LOGGER.debug("No SqlNode entry for whrere clause");
               }
               String renamedName = getRenamedName(node, innerColumn.getKey().getKey(), innerColumn.getValue());
               updatedExp = updatedExp.replace(innerColumn.getKey().getValue(), renamedName);
           }
           return updatedExp;
    }
}
