/*
 * Turns a SQL join tree into a single join node. For a left-deep chain, the innermost call creates
 * the join node from the left input and each level adds its right input as a new relation; `a JOIN
 * b JOIN c` gives one join node with a on port 0 and b, c on ports 1 and 2. The right-self-join
 * flag in the context is set only while the right input is resolved.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.JoinNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.JoinContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import java.util.List;

import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;

public class SqlJoinConverter extends SqlNodeConverter {

    /**
     * Public so the filter converter can add cross-joined subquery relations.
     */
    public static final String CROSS_JOIN = "CROSS";
    private static final String COMMA_JOIN = "COMMA";
    private static final String LEFT_JOIN = "LEFT";
    private static final String LEFT_OUTER_JOIN = "LEFT OUTER";
    private static final String RIGHT_JOIN = "RIGHT";
    private static final String RIGHT_OUTER_JOIN = "RIGHT OUTER";
    private static final String FULL_JOIN = "FULL";
    private static final String FULL_OUTER_JOIN = "FULL OUTER";
    private static final String INNER_JOIN = "INNER";

    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlNode, VisitorContext context) {
        SqlJoin joinSqlNode;

        // A SELECT is read through its FROM clause, which must be a join here.
        if (sqlNode instanceof SqlSelect) {
            joinSqlNode = (SqlJoin) ((SqlSelect)sqlNode).getFrom();
        } else {
           joinSqlNode = (SqlJoin) sqlNode;
        }
        JoinNode joinNode;
        if (!(joinSqlNode.getLeft() instanceof SqlJoin)) {
            PipelineNode leftNode = getInputTable(joinSqlNode.getLeft(), context);
            context.setPortUniqueId(0);
            joinNode = (JoinNode) getJoinNode(Lists.newArrayList(leftNode), context);
            addNodeToPipeline(joinNode, context);

            //Add left edge from parent
            updatePipelineGraph(Lists.newArrayList(leftNode), joinNode, context);
        } else {
            // Recursion returns the join node already built for the left side, so this level only
            // adds its right relation. The null parent is not read by this method.
            PipelineNode node = convertToPipelineNode(null, joinSqlNode.getLeft(), context);
            joinNode = (JoinNode) node;
        }

        // Set only while the right input is resolved and cleared afterwards, so it does not affect
        // later conversions.
        context.setRightSelfJoin(true);
        PipelineNode rightNode = getInputTable(joinSqlNode.getRight(), context);
        context.incrementPortUniqueId();
        addRightRelation(joinNode,rightNode, context, joinSqlNode.getJoinType().toString(), joinSqlNode.getCondition());
        updatePipelineGraph(Lists.newArrayList(rightNode), joinNode, context);
        context.setRightSelfJoin(false);
        return joinNode;
    }

    /**
     * Creates a join node from the given left input, flagged as the left side, through the full
     * preConfigure, configure and postConfigure cycle.
     */
    public PipelineNode getJoinNode(List<PipelineNode> parents, VisitorContext context) {

        NodeContext<PipelineNode> nodeContext = new JoinContext();
        setNodeContext(nodeContext, parents, context);
        ((JoinContext)nodeContext).setLeftNode(true);
        NodeConfig<JoinContext> config = new JoinNode();
        config.preConfigure((JoinContext)nodeContext);
        config.configure((JoinContext)nodeContext);
        config.postConfigure((JoinContext)nodeContext);
        return (JoinNode) config;
    }

    /**
     * Adds a right input to an existing join node by running its configuration cycle again, this
     * time flagged as not the left side.
     */
    public void addRightRelation(JoinNode config, PipelineNode right, VisitorContext context, String joinType, SqlNode joinCondition) {
        NodeContext<PipelineNode> nodeContext = new JoinContext();
        setNodeContext(nodeContext, Lists.newArrayList(right), context);
        ((JoinContext)nodeContext).setLeftNode(false);
        config.preConfigure((JoinContext)nodeContext);
        LOGGER.debug("Join type is : {}", joinType);
        // Map SQL join types to the pipeline's join types; a comma join becomes a cross join.
        switch(joinType.toUpperCase()){
            case COMMA_JOIN:
                joinType = CROSS_JOIN;
                break;
            case LEFT_JOIN:
                joinType = LEFT_OUTER_JOIN;
                break;
            case RIGHT_JOIN:
                joinType = RIGHT_OUTER_JOIN;
                break;
            case FULL_JOIN:
                joinType = FULL_OUTER_JOIN;
                break;
            case INNER_JOIN:
                joinType = INNER_JOIN;
                break;
                // Values not matched here, such as CROSS, are passed on unchanged and keep their
                // original case.
                default:
                    break;

        }
        ((JoinContext)nodeContext).setJoinType(joinType);
        // Cross and comma joins carry no condition, so nothing is set for them.
        if (joinCondition != null) {
            String updatedFun = updateExpressionWithRenames(joinCondition, config, context);
            ((JoinContext)nodeContext).setJoinCondition(updatedFun);
        }
        config.configure((JoinContext)nodeContext);
        config.postConfigure((JoinContext)nodeContext);
    }
}
