/*
 * Turns the IN conditions in a WHERE clause into a chain of IN/NOT IN nodes. Each IN's right
 * operand is converted into its own inner pipeline. A node is built with the outer and inner
 * inputs as parents, then becomes the outer input for the next IN condition. Leaves that are not
 * IN operators are skipped, and the method returns null if none is found.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.InNotInNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.InNotInContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;

public class SqlInNotInConverter extends SqlNodeConverter{

    public VisitorContext context;


    @Override
    public PipelineNode convertToPipelineNode(PipelineNode outerFromNode, SqlNode sqlNode, VisitorContext context) {
        PipelineNode node = null;
        List<SqlNode> filterQueryOpList = new ArrayList<>();
        SqlNode filterQuery = context.getSqlUtils().getFilterQuery(sqlNode);

        // A top-level IN condition is used as is; otherwise the condition tree is flattened into
        // leaves by the SqlUtils helper.
        if (context.getSqlUtils().isInOperator((SqlBasicCall)filterQuery)){
           filterQueryOpList.add(filterQuery);
            } else {
            // The helper's returned list replaces filterQueryOpList.
            filterQueryOpList = context.getSqlUtils().getOperandsRecursively(((SqlBasicCall)filterQuery).getOperandList(), filterQueryOpList);
           }

        for (SqlNode listItem : filterQueryOpList){
            if (context.getSqlUtils().isInOperator((SqlBasicCall)listItem)){
                // Operand 1 is the IN's right side, the subquery or list; operand 0 is the outer
                // column.
                SqlNode innerSqlNode = ((SqlBasicCall) listItem).getOperandList().get(1);
                PipelineNode innerNode = innerSqlNode.accept(new ParseTreeVisitor(context));
                List<PipelineNode> parents = Lists.newArrayList(outerFromNode, innerNode);
                node = addInNotInNode(parents, (SqlBasicCall) listItem, context);
                updatePipeline(Lists.newArrayList(innerNode, outerFromNode), node, context);
                outerFromNode = node;
            }
                }

        // With several IN conditions, each node takes the previous one as its outer input and the
        // last is returned.
        return node;
    }

    /**
     * Flattens both AND and OR nodes, so `a IN (...) OR b IN (...)` gives two leaves. Every node
     * it visits is cast to SqlBasicCall.
     */
    public void getOperandsRecursively(List<SqlNode> filterList, List<SqlNode> filterQueryOpList
            , VisitorContext context){
        for (SqlNode node : filterList){
            if (((SqlBasicCall)node).getOperator().getName().equals(SqlKind.AND.name())
                    || ((SqlBasicCall)node).getOperator().getName().equals(SqlKind.OR.name())){
                getOperandsRecursively(((SqlBasicCall)node).getOperandList(), filterQueryOpList, context);
            } else {
                filterQueryOpList.add(node);
            }
        }
    }
    /**
     * Builds an IN/NOT IN node. parents must hold the outer input at index 0 and the inner input
     * at index 1.
     */
    public PipelineNode addInNotInNode(List<PipelineNode> parents,
                                        SqlBasicCall call,
                                        VisitorContext context){
        NodeContext<PipelineNode> nodeContext = new InNotInContext();
        setNodeContext(nodeContext, parents, context);
        PipelineNode innerNode = parents.get(1);


        NodeConfig<InNotInContext> config = new InNotInNode();
        InNotInNode node = (InNotInNode) config;
        config.preConfigure((InNotInContext) nodeContext);
        // The outer column is the left operand's SQL text, renamed against the outer parent's
        // input entities.
        String outerColumn = context.getSqlUtils().updateRenames(call.getOperandList().get(0).toString(), parents.get(0).getInputEntities());
        // The inner column is found from the inner node's entities, then renamed as it appears on
        // this node.
        String originalInnerColumn = getInnerColumnEntity(innerNode.getInputEntities(), call.getOperandList().get(1), context);
        ((InNotInContext)nodeContext).setInnerColumn(getRenamedName(node, innerNode, originalInnerColumn));
        ((InNotInContext)nodeContext).setOuterColumn(outerColumn);
        // The type is the operator name in upper case, such as "IN" or "NOT IN".
        String type = call.getOperator().getName().toUpperCase();
        ((InNotInContext)nodeContext).setType(type);
        config.configure((InNotInContext) nodeContext);
        config.postConfigure((InNotInContext) nodeContext);

        return node;
    }


}
