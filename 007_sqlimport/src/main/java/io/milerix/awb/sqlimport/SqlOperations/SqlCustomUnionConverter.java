/*
 * Builds a union pipeline node one input at a time. addLeftRelation creates the node from the
 * first input with a distinct union type, and each addRightRelation call then attaches another
 * input to that same node. Each input gets its own UnionContext, flagged as left or right. The
 * shared VisitorContext port id is reset to 0 before the left side and incremented before each
 * right side, so the left relation must be added before any right one.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.UnionNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sdk.migrator.impl.UnionContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.sql.SqlCall;

public class SqlCustomUnionConverter extends SqlOperatorConverter {

    /**
     * Runs the config lifecycle in order: preConfigure first, then the column names (the given
     * names of sqlNode's output entities) and the lower-cased union type are set on the context,
     * then configure and postConfigure.
     */
    public UnionNode createUnionNode(List<PipelineNode> parents,
                                      PipelineNode sqlNode,
                                      VisitorContext context,
                                      String unionIdentifier) {

        NodeContext<PipelineNode> nodeContext = new UnionContext();
        setNodeContext(nodeContext, parents, context);
        ((UnionContext)nodeContext).setLeftNode(true);

        NodeConfig<UnionContext> config = new UnionNode();
        config.preConfigure((UnionContext)nodeContext);
        List<String> selectColumnList = sqlNode.getOutputEntities().stream().map(i-> i.getGivenName()).collect(Collectors.toList());

        ((UnionContext)nodeContext).setColumnNames(selectColumnList);
        ((UnionContext)nodeContext).setUnionType(unionIdentifier.toLowerCase());

        config.configure((UnionContext)nodeContext);
        config.postConfigure((UnionContext)nodeContext);

        return (UnionNode) config;
    }

    /**
     * Adds a right-hand input to an existing union node. The context lists only rightNode as its
     * parent, and each output column name is passed through getRenamedName against the union node
     * before configure. Unlike createUnionNode, this method does not call postConfigure.
     */
    public void addRightUnionRelation(UnionNode config,
                                       PipelineNode rightNode,
                                       VisitorContext context) {

        NodeContext<PipelineNode> nodeContext = new UnionContext();
        setNodeContext(nodeContext, Lists.newArrayList(rightNode), context);
        ((UnionContext)nodeContext).setLeftNode(false);

        config.preConfigure((UnionContext)nodeContext);
        List<String> selectColumnList = rightNode.getOutputEntities().stream().map(i-> i.getGivenName()).collect(Collectors.toList());
        ((UnionContext)nodeContext).setColumnNames(selectColumnList.stream().map(i-> getRenamedName(config, rightNode, i)).collect(Collectors.toList()));
        config.configure((UnionContext)nodeContext);

    }

    @Override
    public PipelineNode convertSqlOperatorToNode(SqlCall sqlNode, VisitorContext context) {
       return null;
    }

    public PipelineNode addLeftRelation(PipelineNode leftnode, VisitorContext context){
        // Port id starts at 0 for the left input, and addRightRelation increments it for each
        // further input, so the first right input gets 1.
        context.setPortUniqueId(0);
        String unionType = "distinct";
        // The left node is both the only parent and the source of the union's column names.
        UnionNode unionNode = createUnionNode(Lists.newArrayList(leftnode), leftnode, context, unionType);
        addNodeToPipeline(unionNode, context);
        updatePipelineGraph(Lists.newArrayList(leftnode), unionNode, context);
        return unionNode;
    }

    public PipelineNode addRightRelation(PipelineNode  unionnode, PipelineNode rightnode, VisitorContext context){
        context.incrementPortUniqueId();
        addRightUnionRelation((UnionNode) unionnode, rightnode, context);
        // Returns the same union node it was given, so further right inputs can be attached to it.
        updatePipelineGraph(Lists.newArrayList(rightnode), unionnode, context);

        return  unionnode;
    }

}
