/*
 * Builds one UnionNode for a chain of UNION operators and wires each operand into it as an input.
 * a UNION b UNION c parses left-nested as ((a, b), c). A left operand that is itself a call is
 * therefore visited recursively, and the UnionNode it returns is reused. Otherwise the left SELECT
 * creates the node, with the port counter reset to 0. Each right operand then joins after the
 * counter is raised. At query level 1 outside WITH, a TargetNode fed by the union is appended,
 * using the select list of the leftmost SELECT.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.Port;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.dto.UnionNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sdk.migrator.impl.UnionContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;

public class SqlUnionConverter extends SqlOperatorConverter {

    @Override
    public PipelineNode convertSqlOperatorToNode(SqlCall unionCall, VisitorContext context) {
        context.incrementQueryLevel();
        // Read right after incrementing, so a nested union visited below sees a higher level and
        // skips the target step.
        int level = context.getQueryLevel();
        SqlBasicCall unionSqlNode = (SqlBasicCall) unionCall;
        SqlNode leftSqlNode = unionSqlNode.getOperandList().get(0);
        UnionNode unionNode;
        if(!(leftSqlNode instanceof SqlBasicCall)){
            PipelineNode leftNode = getInputTable(leftSqlNode, context);
            // Resets the port counter for the leftmost input; each right operand raises it before
            // being added.
            context.setPortUniqueId(0);
            String unionType = unionSqlNode.getOperator().getName();
            unionNode = createUnionNode(Lists.newArrayList(leftNode), leftSqlNode, context, unionType);
            addNodeToPipeline(unionNode, context);
            updatePipelineGraph(Lists.newArrayList(leftNode),unionNode, context);
        }else {
            // The recursive call returns the bare UnionNode, because its level is above 1.
            PipelineNode node = ((SqlNode) unionSqlNode.getOperandList().get(0)).accept(new ParseTreeVisitor(context));
            unionNode = (UnionNode) node;
        }
        PipelineNode rightNode = getInputTable(unionSqlNode.getOperandList().get(1), context);
        context.incrementPortUniqueId();
        // Example: for (a UNION b) UNION c, the inner call adds a and b with counter values 0 and
        // 1, and this call adds c after raising the counter to 2.
        addRightUnionRelation(unionNode, rightNode, context, unionSqlNode.getOperandList().get(1));
        updatePipelineGraph(Lists.newArrayList(rightNode),unionNode, context);
        PipelineNode endNode = unionNode;
        if(level == 1 && !context.isWithQueryFlag()){
            SqlTargetConverter targetConverter = new SqlTargetConverter();
            TargetNode node = (TargetNode) targetConverter.convertToPipelineNode(endNode,getLeftMostUnion(unionSqlNode),context);
            if(node != null){
                updatePipeline(Lists.newArrayList(endNode), node, context);
                endNode = node;
            }
        }
        return endNode;
    }

    public UnionNode createUnionNode(List<PipelineNode> parents, SqlNode sqlNode, VisitorContext context, String unionIdentifier) {
        PipelineNode parent = parents.get(0);
        NodeContext<PipelineNode> nodeContext = new UnionContext();
        setNodeContext(nodeContext, parents, context);
        ((UnionContext) nodeContext).setLeftNode(true);

        NodeConfig<UnionContext> config = new UnionNode();
        config.preConfigure((UnionContext) nodeContext);

        List<String> selectColumnList = getUnionSelectColumnList(context,sqlNode, (UnionContext)nodeContext, (UnionNode) config);
        ((UnionContext) nodeContext).setColumnNames(selectColumnList);
        ((UnionContext) nodeContext).setUnionType(unionIdentifier.toLowerCase());
        config.configure((UnionContext) nodeContext);
        config.postConfigure((UnionContext) nodeContext);
        return (UnionNode) config;
    }

    /**
     * Runs preConfigure and configure again on the existing UnionNode, using a context for the
     * right input, but not postConfigure. The right-side column names pass through getRenamedName
     * against the right node.
     */
    public void addRightUnionRelation(UnionNode config, PipelineNode rightNode, VisitorContext context, SqlNode sqlNode) {
        NodeContext<PipelineNode> nodeContext = new UnionContext();
        setNodeContext(nodeContext, Lists.newArrayList(rightNode), context);
        ((UnionContext) nodeContext).setLeftNode(false);
        config.preConfigure((UnionContext) nodeContext);
        List<String> selectColumnList = getUnionSelectColumnList(context, sqlNode, (UnionContext) nodeContext,config);
        ((UnionContext) nodeContext).setColumnNames(selectColumnList.stream().map(i -> getRenamedName(config,rightNode,i)).collect(Collectors.toList()));
        config.configure((UnionContext) nodeContext);
    }

    /**
     * Follows first operands down to the leftmost operand; for (a UNION b) UNION c it returns a.
     */
    private SqlNode getLeftMostUnion(SqlBasicCall union){
        SqlNode sqlNode = union;
        while(sqlNode instanceof SqlBasicCall){
            sqlNode = ((SqlBasicCall) sqlNode).getOperandList().get(0);
        }
        return sqlNode;
    }


    /**
     * Picks the port whose name equals P plus the UnionContext's port id, ignoring case, and
     * resolves the SELECT's expressions against that port's input entities. A column kept as
     * itself keeps its name, an aliased one takes the alias, and an anonymous alias is replaced by
     * getAnonymousColumnName. So SELECT a, b AS c yields a and c. sqlNode must be a SqlSelect.
     */
    public List<String> getUnionSelectColumnList(VisitorContext context,SqlNode sqlNode, UnionContext unionContext, UnionNode unionNode){
        List<String> selectColumns= Lists.newArrayList();
        String portName=null;
        int portId=unionContext.getPortId();
        Collection<Port> portValues=unionNode.getInputPorts().values();
        for (Port port : portValues) {
            if(port.getName().equalsIgnoreCase(String.format("P%s",portId))){
                portName= port.getId();
            }
        }
        Map<String, String> selectExpressions = getSelectExpressions(((SqlSelect) sqlNode).getSelectList(), unionNode.getInputEntitiesByPortId(portName), context);
        for(Map.Entry<String, String> select : selectExpressions.entrySet()){
            if(select.getValue().equalsIgnoreCase(select.getKey())){
                selectColumns.add(select.getValue());
            }
            else{
                String alias = select.getKey();
                String columnName = isAnonymousColumn(alias) ? getAnonymousColumnName(select.getValue(), context) : alias;
                selectColumns.add(columnName);
            }
        }
        return selectColumns;
    }

}
