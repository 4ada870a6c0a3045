/*
 * Turns one parsed SELECT into a chain of pipeline nodes. getExecutionSteps reads the query's
 * clauses into an ordered list of step names: JOIN or SOURCE_TABLE, DERIVE, WHERE filter subtypes,
 * AGGREGATE, HAVING and DISTINCT, then DUMMY_FILTER or TARGET. convertSqlOperatorToNode walks that
 * list, asks NodeConverterFactory for a converter per step and makes each new node the parent of
 * the next. When a WHERE operand under AND/OR is classed as EXISTS_NOTEXISTS or IN_NOTIN, the
 * earlier steps are replaced by the node ExistsUtil builds. That node is kept in the instance
 * fields combinationFlag and endnode.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.NodeConverterFactory;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.util.ExistsUtil;

import java.util.List;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlSelectConverter extends SqlOperatorConverter {

    private ExistsUtil existsUtil;
    private PipelineNode endnode = null;
    private boolean combinationFlag = false;

    public SqlSelectConverter(){
        existsUtil = new ExistsUtil();
    }

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    @Override
    public PipelineNode convertSqlOperatorToNode(SqlCall call, VisitorContext context) {
        PipelineNode endNode=null;
        // Raises the nesting level before the steps are chosen, because getExecutionSteps reads it
        // to decide whether this SELECT ends in TARGET or DUMMY_FILTER.
        context.incrementQueryLevel();
        SqlSelect select= (SqlSelect) call;
        boolean flag = context.getSqlUtils().isNestedSqlColumnExists(select);
        if(flag){
            RuntimeException runtimeException = new RuntimeException("Select query is not yet supported in select column list..");
              Throwables.propagate(runtimeException);
        }
        List<String> executionSteps = getExecutionSteps(select, context);
        // After an EXISTS/IN rewrite the chain starts from the node ExistsUtil returned, but only
        // when the context already holds nodes; otherwise the first step gets a null parent.
        if(combinationFlag && context.getNodes().size() != 0){
            endNode = endnode;
        }
        for(String step : executionSteps) {
            PipelineNode node = convertSqlToPipelineNode(endNode, select, step, context);
            // A step whose converter returns null leaves the end node unchanged, so the next step
            // attaches to the last real node.
            if (node != null)
                endNode = node;
        }
        return endNode;
    }

    private PipelineNode convertSqlToPipelineNode(PipelineNode endNode, SqlNode sqlNode, String sqlType, VisitorContext context) {
        NodeConverterFactory nodeConverterFactory = new NodeConverterFactory();
        SqlNodeConverter sqlNodeConverter= nodeConverterFactory.getConverter(sqlType);
        PipelineNode node= sqlNodeConverter.convertToPipelineNode(endNode, sqlNode, context);
        List<PipelineNode> parent = Lists.newArrayList();
        if(endNode != null){
            parent.add(endNode);
        }
        // Filter-type steps are not wired through updatePipeline here, though their node still
        // becomes the next parent; a null parent is passed as an empty list.
        if(node != null && !context.getSqlUtils().isFilterType(sqlType))
            updatePipeline(parent, node, context);
        return node;
    }


    private List<String> getExecutionSteps(SqlSelect select, VisitorContext context) {
        List<String> executionSteps = Lists.newArrayList();
        if((select.getFrom()) instanceof SqlJoin){
            executionSteps.add("JOIN");
        }
        else{
            executionSteps.add("SOURCE_TABLE");
        }
        executionSteps.add("DERIVE");
        if (select.getWhere() != null) {
            // A bare boolean column or literal is not a basic call and becomes a plain filter.
            SqlNode where = select.getWhere();
            // Only a top-level AND or OR, matched by operator name, is split into separate filter
            // steps.
            if(where instanceof SqlBasicCall && (((SqlBasicCall) where).getOperator().getName().equals(SqlKind.AND.name()) || ((SqlBasicCall) where).getOperator().getName().equals(SqlKind.OR.name()))){
                getOperandsRecursively(((SqlBasicCall) where).getOperandList(), executionSteps, context);
            }
            else {
                String filterSubType= context.getSqlUtils().getFilterSubType(select.getWhere());
                executionSteps.add(filterSubType);
            }
        }
        // An EXISTS/IN rewrite discards the source, derive and filter steps built so far, and only
        // the later clauses are appended to the fresh list.
        if(combinationFlag){
            executionSteps = Lists.newArrayList();
            endnode = existsUtil.addExistsInNotin(select, context);
        }
        else{
            context.setExistsFlag(false);
        }
        if (select.getGroup() != null || context.getSqlUtils().containsAggregateCall(select.getSelectList())) {
            executionSteps.add("AGGREGATE");
        }
        if (select.getHaving() != null) {
            executionSteps.add("HAVING");
        }
        if (select.isDistinct()) {
            executionSteps.add("DISTINCT");
        }
        // Example: SELECT DISTINCT a FROM t WHERE x > 1 at level 1 outside WITH gives
        // SOURCE_TABLE, DERIVE, the filter subtype, DISTINCT and TARGET; inside WITH the last step
        // is DUMMY_FILTER instead. Deeper levels end in TARGET only after an EXISTS/IN rewrite
        // outside WITH.
        if(context.getQueryLevel() == 1 && context.isWithQueryFlag())
            executionSteps.add("DUMMY_FILTER");
        else if(context.getQueryLevel() == 1   || (combinationFlag && !context.isWithQueryFlag()))
            executionSteps.add("TARGET");
        return executionSteps;
    }

    /**
     * Walks AND/OR trees depth first, so nested conditions add steps leaf by leaf in source order.
     */
    private void getOperandsRecursively(List<SqlNode> filterList, List<String> executionSteps, VisitorContext context) {
       for(SqlNode node : filterList){
           if(node instanceof SqlBasicCall && (((SqlBasicCall) node).getOperator().getName().equals(SqlKind.AND.name()) || ((SqlBasicCall) node).getOperator().getName().equals(SqlKind.OR.name()))){
               getOperandsRecursively(((SqlBasicCall) node).getOperandList(),executionSteps,context);
           }
           else {
               String filterSubType= context.getSqlUtils().getFilterSubType(node);
               // Plain FILTER leaves collapse into one FILTER step, while other subtypes are added
               // once per leaf. For a > 1 AND (b < 2 OR c = 3), three FILTER leaves give one step.
               if(!filterSubType.equals("FILTER") || !executionSteps.contains("FILTER"))
                   executionSteps.add(filterSubType);
               if(filterSubType.equals("EXISTS_NOTEXISTS") || filterSubType.equals("IN_NOTIN")){
                   combinationFlag = true;
               }
           }
       }
    }
}
