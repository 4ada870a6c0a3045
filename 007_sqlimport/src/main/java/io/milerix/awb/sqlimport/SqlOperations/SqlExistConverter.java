/*
 * Turns EXISTS-style predicates in a query's filter into exists pipeline nodes. The filter is
 * either a single exists operator or is flattened into its operands. For each exists operand the
 * subquery is converted on its own with its WHERE removed, and that WHERE becomes the exists
 * node's condition linking the subquery node to the outer input. Several exists terms chain, each
 * new node taking the previous one as its outer input. The last node is returned, or null if no
 * exists term was found.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.ExistsNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.ExistContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.util.Util;

public class SqlExistConverter extends SqlNodeConverter {

    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlNode, VisitorContext context) {

        PipelineNode node = null;

        List<SqlNode> filterQueryOpList = new ArrayList<>();
        SqlNode filterQuery = context.getSqlUtils().getFilterQuery(sqlNode);
        // A lone exists predicate is used directly; otherwise the SQL utilities flatten the filter
        // into its operand list.
        if(context.getSqlUtils().isExistOperator((SqlBasicCall) filterQuery)) {
            filterQueryOpList.add(filterQuery);
        }
        else {
            filterQueryOpList = context.getSqlUtils().getOperandsRecursively(((SqlBasicCall)filterQuery).getOperandList(), filterQueryOpList);
        }

        for(SqlNode listItem : filterQueryOpList) {

            // Operands that are not exists predicates are skipped.
            if(context.getSqlUtils().isExistOperator((SqlBasicCall) listItem)) {

                String type = context.getSqlUtils().getExistOperatorType((SqlCall) listItem);

                SqlNode innerSqlNode;

                // For a plain EXISTS the subquery is the first operand; for any other type it sits
                // one call deeper, as the first operand of the first operand.
                if(type.equals(SqlKind.EXISTS.name())) {
                    innerSqlNode = ((SqlBasicCall)listItem).getOperandList().get(0);
                }
                else {

                    SqlNode existNode = ((SqlBasicCall)listItem).getOperandList().get(0);
                    innerSqlNode = ((SqlBasicCall) existNode).getOperandList().get(0);
                }

                // The WHERE is detached before the subquery is visited, so the visitor builds the
                // subquery without it and it is applied instead as the exists condition.
                SqlNode whereExpression = ((SqlSelect)innerSqlNode).getWhere();
                ((SqlSelect)innerSqlNode).setWhere(null);

                PipelineNode innerNode = innerSqlNode.accept(new ParseTreeVisitor(context));
                // The condition names the subquery's columns by the alias of its FROM table, so the
                // node that ends the subquery (a derive for SELECT 1) takes it if it has none.
                SqlNode from = ((SqlSelect) innerSqlNode).getFrom();
                if (context.getSqlUtils().isSqlAsOperator(from)) {
                    // For FROM t AS x, operand 1 is the alias x.
                    from = ((SqlBasicCall) from).getOperandList().get(1);
                }
                if (from instanceof SqlIdentifier) {
                    // Only the last part of a qualified name is used, e.g. s.t gives t.
                    // putIfAbsent keeps any alias the node already has.
                    context.getNodeToAliasMap().putIfAbsent(innerNode, context.getSqlUtils().formatString(Util.last(((SqlIdentifier) from).names)));
                }

                // With several exists terms, each node takes the previous exists node as its input,
                // and the last node built is returned.
                PipelineNode outerNode = node == null ? fromNode : node;
                node = addExistNode(outerNode, innerNode, whereExpression, type, context);
                // Both the subquery node and the outer node are linked as parents of the new
                // exists node.
                updatePipeline(Lists.newArrayList(innerNode, outerNode), node, context);

            }
        }
        return node;
    }

    /**
     * Flattens nested AND/OR calls into their leaf predicates and appends them to
     * filterQueryOpList in left-to-right order. Every node is cast to SqlBasicCall.
     */
    public void getOperandsRecursively(List<SqlNode> filterList, List<SqlNode> filterQueryOpList, VisitorContext context) {

        for(SqlNode node : filterList) {

            if(((SqlBasicCall)node).getOperator().getName().equals(SqlKind.AND.name()) || ((SqlBasicCall)node).getOperator().getName().equals(SqlKind.OR.name())) {

                getOperandsRecursively(((SqlBasicCall)node).getOperandList(), filterQueryOpList, context);
            }
            else {

                filterQueryOpList.add(node);
            }
        }

    }

    /**
     * The exists context has two parents, outer first and inner second. The where clause is
     * rewritten against the new node's input names after preConfigure and formatted before
     * configure.
     */
    private ExistsNode addExistNode(PipelineNode outerNode, PipelineNode innerNode, SqlNode whereClause, String type, VisitorContext context) {

        NodeContext<PipelineNode> nodeContext = new ExistContext();
        setNodeContext(nodeContext, Lists.newArrayList(outerNode, innerNode), context);

        NodeConfig<ExistContext> config = new ExistsNode();
        config.preConfigure((ExistContext)nodeContext);

        String updatedFun = updateExpressionWithRenames(whereClause, (PipelineNode) config, context, false);

        ((ExistContext)nodeContext).setExpression(context.getSqlUtils().formatString(updatedFun, false));
        ((ExistContext)nodeContext).setType(type);

        config.configure((ExistContext)nodeContext);
        config.postConfigure((ExistContext)nodeContext);
        return (ExistsNode) config;
    }
}
