/*
 * Builds pipeline nodes for a SELECT whose WHERE clause is turned into a chain of converter nodes.
 * It first creates a source or join node, then walks the WHERE tree of AND/OR calls recursively
 * and adds one node per leaf condition. AND operands are chained one after another. OR operands
 * each start again from the source node and are merged through union nodes. Three fields carry
 * state across the recursion and across calls on the same instance: the current tail node, the
 * tail saved before an AND's right operand, and whether a union has been started.
 */
package io.milerix.awb.sqlimport.util;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.FilterNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.UnionNode;
import io.milerix.awb.sqlimport.SqlOperations.SqlCustomUnionConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlFilterConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlNodeConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlOperatorConverter;
import io.milerix.awb.sqlimport.converter.NodeConverterFactory;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;

public class ExistsUtil extends SqlOperatorConverter {

    /**
     * Current tail of the chain being built; each leaf or union step replaces it, and
     * addExistsInNotin returns it.
     */
    private PipelineNode endnode = null;
    /**
     * Tail recorded after an AND's left operand; used as the parent for leaves that finish an OR
     * branch.
     */
    private PipelineNode andEndNode = null;
    /**
     * Set once the first union is created; later OR operands attach to an existing union instead
     * of creating a new one. It is never reset.
     */
    private boolean unionFlag = false;

    @Override
    public PipelineNode convertSqlOperatorToNode(SqlCall call, VisitorContext context) {
        //not needed
        return null;
    }

    /**
     * The local endNode is always null here, so the source or join converter gets no parent. The
     * node it returns becomes both the initial tail and the source node that OR branches restart
     * from.
     */
    public PipelineNode addExistsInNotin(SqlSelect select, VisitorContext context) {
        PipelineNode endNode = null;
        List<PipelineNode> parent = Lists.newArrayList();
        NodeConverterFactory nodeConverterFactory = new NodeConverterFactory();
        SqlNode where = select.getWhere();

        //Initializing source/join
        PipelineNode node = null;
        if (select.getFrom() instanceof SqlJoin) {
            SqlNodeConverter sqlNodeConverter = nodeConverterFactory.getConverter("JOIN");
            node = sqlNodeConverter.convertToPipelineNode(endNode, select, context);
        }
        else {
            SqlNodeConverter sqlNodeConverter = nodeConverterFactory.getConverter("SOURCE_TABLE");
            node = sqlNodeConverter.convertToPipelineNode(endNode, select, context);
        }
        endnode = node;
        if (node != null) {
            // The node is registered through updatePipeline only when the SQL utilities do not
            // treat SOURCE_TABLE as a filter type.
            if (!context.getSqlUtils().isFilterType("SOURCE_TABLE"))
                updatePipeline(parent, node, context);
        }

        //Recursively adding nodes for filter expressions at leaf node,while considering 'ORs'
        addOperandsRecursively(where, context, false, node, false, false);

        return endnode;
    }

    /**
     * Sets the exists flag on the context at every level, then dispatches on the operator name:
     * AND, OR, or anything else treated as a leaf condition.
     */
    private void addOperandsRecursively(SqlNode node, VisitorContext context, boolean endingORFlag, PipelineNode sourceNode, boolean precedingORFlag, boolean andFlag) {
        context.setExistsFlag(true);
        if (node instanceof SqlBasicCall && ((SqlBasicCall) node).getOperator().getName().equals(SqlKind.AND.name())) {
            handleANDCall(node, context, endingORFlag, sourceNode, precedingORFlag, andFlag);
        } else if (node instanceof SqlBasicCall && ((SqlBasicCall) node).getOperator().getName().equals(SqlKind.OR.name())) {
            handleORCall(node, context, endingORFlag, sourceNode, precedingORFlag, andFlag);
        } else {
            handleLeafNode(node, context, endingORFlag, sourceNode, precedingORFlag, andFlag);
        }
    }

    /**
     * An incoming endingORFlag (this AND sits inside an OR branch) becomes precedingORFlag for the
     * left operand, so without andFlag the left leaf starts from the source node. The right
     * operand gets andFlag true and precedingORFlag false, so it chains after the left operand's
     * tail. Example: inside an OR, "a AND b" gives source→a→b.
     */
    private void handleANDCall(SqlNode node, VisitorContext context, boolean endingORFlag, PipelineNode sourceNode, boolean precedingORFlag, boolean andFlag) {
        if (endingORFlag) {
            precedingORFlag = true;
        }
        if (((SqlBasicCall) node).getOperator().getName().equals(SqlKind.AND.name())) {
            endingORFlag = false;
        }

        SqlNode leftNode = ((SqlBasicCall) node).getOperandList().get(0);
        addOperandsRecursively(leftNode, context, endingORFlag, sourceNode, precedingORFlag, andFlag);
        precedingORFlag = false;
        andFlag = true;
        andEndNode = endnode;
        SqlNode rightNode = ((SqlBasicCall) node).getOperandList().get(1);
        addOperandsRecursively(rightNode, context, endingORFlag, sourceNode, precedingORFlag, andFlag);
    }

    /**
     * Every operand is processed with endingORFlag true. Example for "a OR b": a becomes filter Fa
     * on the source, and addLeftRelation(Fa) creates union U. b becomes Fb on the source, then the
     * loop finds U among the context nodes and addRightRelation(U, Fb) becomes the tail.
     */
    private void handleORCall(SqlNode node, VisitorContext context, boolean endingORFlag, PipelineNode sourceNode, boolean precedingORFlag, boolean andFlag) {
        endingORFlag = true;
        SqlCustomUnionConverter sqlCustomUnionConverter = new SqlCustomUnionConverter();
        for (SqlNode sqlNode : ((SqlBasicCall) node).getOperands()) {
            addOperandsRecursively(sqlNode, context, endingORFlag, sourceNode, precedingORFlag, andFlag);
            // When the operand already ended in a union, for example from a nested OR, no further
            // union step is taken.
            if (!(endnode instanceof UnionNode)) {
                if (unionFlag) {
                    for (Map.Entry<String, PipelineNode> entry : context.getNodes().entrySet()) {
                        if (entry.getValue() instanceof UnionNode && !(entry.getValue().equals(endnode))) {
                            PipelineNode unionNode = sqlCustomUnionConverter.addRightRelation(entry.getValue(), endnode, context);
                            endnode = unionNode;
                            break;
                        }
                    }
                } else {
                    PipelineNode unionNode = sqlCustomUnionConverter.addLeftRelation(endnode, context);
                    unionFlag = true;
                    endnode = unionNode;
                }
            }
        }
    }

    /**
     * The SQL utilities classify the leaf, and that subtype chooses the converter. When the tail
     * is already a FilterNode and the leaf is a plain FILTER, the condition is merged into that
     * filter's expression. No new node is made and the tail stays the same.
     */
    private void handleLeafNode(SqlNode node, VisitorContext context, boolean endingORFlag, PipelineNode sourceNode, boolean precedingORFlag, boolean andFlag) {
        PipelineNode pipelineNode = null;
        SqlFilterConverter sqlFilterConverter = new SqlFilterConverter();
        NodeConverterFactory nodeConverterFactory = new NodeConverterFactory();
        String filterSubType = context.getSqlUtils().getFilterSubType(node);
        SqlNodeConverter sqlNodeConverter = nodeConverterFactory.getConverter(filterSubType);
        // Leaves chained under an AND, or outside any OR, attach to the current tail (or to
        // andEndNode when they end an OR branch). Leaves that start an OR branch attach to the
        // source node.
        if ((!precedingORFlag && !endingORFlag) || andFlag) {
            if (endingORFlag) {
                if (endnode instanceof FilterNode && filterSubType.equals("FILTER")) {
                    sqlFilterConverter.updateFilterExp((FilterNode) andEndNode, node, context);
                } else {
                    pipelineNode = sqlNodeConverter.convertToPipelineNode(andEndNode, node, context);
                }
            } else {
                if (endnode instanceof FilterNode && filterSubType.equals("FILTER")) {
                    sqlFilterConverter.updateFilterExp((FilterNode) endnode, node, context);
                } else {
                    pipelineNode = sqlNodeConverter.convertToPipelineNode(endnode, node, context);
                }
            }
        } else {
            pipelineNode = sqlNodeConverter.convertToPipelineNode(sourceNode, node, context);
        }
        if (pipelineNode != null)
            endnode = pipelineNode;
    }
}
