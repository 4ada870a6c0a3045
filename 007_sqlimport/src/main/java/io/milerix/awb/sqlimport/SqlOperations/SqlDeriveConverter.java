/*
 * Turns the non-identifier expressions of a SELECT list into a derive pipeline node placed after a
 * given input node. When the query has a GROUP BY or any aggregate call, only expressions that the
 * SQL utilities judge to be projections are derived. An output name that is used in a derived
 * expression and is not an input column is first computed under a temporary "<name>_new" column.
 * Every expression that refers to it is rewritten to use that temporary name. Both the
 * tempDerivation and outputDerivation maps are filled before configure runs.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.DeriveNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.DeriveContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.ColumnVisitor;
import io.milerix.awb.sqlimport.visitor.DeriveExpressionVisitor;
import io.milerix.awb.sqlimport.visitor.UpdateExpressionVisitor;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlDeriveConverter extends SqlNodeConverter {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode deriveQuery, VisitorContext context) {

        // Aggregation counts as present when the SELECT has a GROUP BY clause or when its select
        // list contains an aggregate call, e.g. SELECT SUM(x) with no GROUP BY.
        boolean groupByExist = (((SqlSelect) deriveQuery).getGroup() != null || context.getSqlUtils().containsAggregateCall(((SqlSelect) deriveQuery).getSelectList()));
        PipelineNode node =   addDeriveNode(Lists.newArrayList(fromNode), deriveQuery, context, groupByExist);
        return node;
    }

    public DeriveNode addDeriveNode(List<PipelineNode> parents,
                                    SqlNode sqlSelect,
                                    VisitorContext context,
                                    boolean groupByExist) {

        NodeContext<PipelineNode> nodeContext = new DeriveContext();
        setNodeContext(nodeContext, parents, context);

        NodeConfig<DeriveContext> config = new DeriveNode();
        config.preConfigure((DeriveContext)nodeContext);

        // with group by, only projection expressions are derived
        Map<String, String> derivedExpressions = Maps.newHashMap();
        // Fills derivedExpressions with output name to expression text and returns the parsed
        // SqlNode under each same key, which the rename pass below works on.
        Map<String, SqlNode> keyToSqlNode = addDerivedExpression(derivedExpressions, (SqlSelect)sqlSelect, ((DeriveNode) config).getInputEntities(), context, groupByExist);
        // With no derivable expression no derive node is built, and the caller receives null.
        if(derivedExpressions.isEmpty()){
            return null;
        }
        DeriveNode node = (DeriveNode) config;
        Map<String, String> outputDerivation = Maps.newHashMap();
        Map<String, String> tempDerivation = Maps.newHashMap();
        List<String> updatedColumns = Lists.newArrayList();

        for(Map.Entry<String, String> derive : derivedExpressions.entrySet()) {

            // Example: for SELECT a+1 AS b, b*2 AS c over input column a, b appears in c's
            // expression and is not an input column, so b is computed as b_new in the temporary
            // step and output b maps to b_new.
            if(columnUsedInExpression(keyToSqlNode, derive.getKey(), node.getInputEntities(), context) && !isInputColumn(node.getInputEntities(), derive.getKey())) {

                String newColumnName = String.format("%s_new", derive.getKey());
                tempDerivation.put(newColumnName, derive.getValue());
                outputDerivation.put(derive.getKey(), newColumnName);
                updatedColumns.add(derive.getKey());

            }
            else {

                outputDerivation.put(derive.getKey(), derive.getValue());
            }
        }

        // Rewrites every expression so that references to columns in updatedColumns point at their
        // _new names, keyed by the original output name.
        Map<String, String> updatedDerivedExpressions = updateDeriveExpressionWithRenames(keyToSqlNode, updatedColumns, node.getInputEntities(), context);
        for(Map.Entry<String, String> derive : tempDerivation.entrySet()) {
            // Strips the _new suffix to find the original key (b_new gives b) and replaces the
            // temporary expression with its rewritten form. The put only replaces values of keys
            // already present.
            String originalKey = derive.getKey().substring(0, derive.getKey().length() - "_new".length());
            tempDerivation.put(derive.getKey(), updatedDerivedExpressions.get(originalKey));
        }

        for(Map.Entry<String, String> derive : outputDerivation.entrySet()) {
            String modifiedKey = String.format("%s_new", derive.getKey());
            // Entries already mapped to their own _new column keep that mapping, and every other
            // output takes its rewritten expression.
            if(!modifiedKey.equalsIgnoreCase(derive.getValue())) {
                outputDerivation.put(derive.getKey(), updatedDerivedExpressions.get(derive.getKey()));
            }
        }

        ((DeriveContext) nodeContext).setTempDerivation(tempDerivation);
        ((DeriveContext) nodeContext).setOutputDerivation(outputDerivation);
        config.configure((DeriveContext) nodeContext);

        config.postConfigure((DeriveContext) nodeContext);
        return node;
    }

    /**
     * Plain identifiers are resolved through the input renames and switched to the _new name when
     * listed in updatedColumns. Other expressions are first rewritten in place by
     * DeriveExpressionVisitor, which alters the SqlNode held in keyToSqlNode, and are then printed
     * by UpdateExpressionVisitor.
     */
    private Map<String, String> updateDeriveExpressionWithRenames(Map<String, SqlNode> keyToSqlNode,
                                                                  List<String> updatedColumns,
                                                                  List<Entity> inputColumns,
                                                                  VisitorContext context) {

        Map<String, String> updatedExpression = Maps.newHashMap();
        for(Map.Entry<String, SqlNode> exp : keyToSqlNode.entrySet()) {

            if(exp.getValue() instanceof SqlIdentifier) {
                String updatedName = context.getSqlUtils().updateRenames(exp.getValue().toString(), inputColumns);
                updatedName = updatedColumns.contains(updatedName) ? String.format("%s_new", updatedName) : updatedName;
                updatedExpression.put(exp.getKey(), updatedName);
            }
            else {
                SqlNode sqlNode = exp.getValue();
                sqlNode.accept(new DeriveExpressionVisitor(context, updatedColumns));
                String updatedFun = sqlNode.accept(new UpdateExpressionVisitor(context, null));
                updatedExpression.put(exp.getKey(), updatedFun);
            }
        }

        return updatedExpression;
    }

    /**
     * Returns true on the first expression that is either a plain identifier whose renamed name
     * equals key ignoring case, or any expression in which ColumnVisitor finds key. All entries
     * are checked, including the one stored under key itself.
     */
    public boolean columnUsedInExpression(Map<String, SqlNode> keyToSqlNode, String key, List<Entity> inputColumns, VisitorContext context) {

        for(Map.Entry<String, SqlNode> derive : keyToSqlNode.entrySet()) {
            if(derive.getValue() instanceof SqlIdentifier) {
                String columnName = context.getSqlUtils().updateRenames(derive.getValue().toString(), inputColumns);
                if(columnName.equalsIgnoreCase(key)) {
                    return true;
                }
            }
            if((boolean)derive.getValue().accept(new ColumnVisitor(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bare column references are skipped because they need no derivation. The rest go into
     * expressions and keyToSqlNode through fetchExpressionFromSqlNode.
     */
    public Map<String, SqlNode> addDerivedExpression(Map<String, String> expressions, SqlNode sqlSelect, List<Entity> inputColumns, VisitorContext context,  boolean groupByExist) {
        Map<String, SqlNode> keyToSqlNode = Maps.newHashMap();

        for (SqlNode exp: ((SqlSelect) sqlSelect).getSelectList()) {

            if(!(exp instanceof SqlIdentifier)) {

                if(groupByExist) {
                    if(context.getSqlUtils().isProjection(exp))
                        fetchExpressionFromSqlNode(expressions, exp, inputColumns, context, keyToSqlNode);
                }
                else {
                    fetchExpressionFromSqlNode(expressions, exp, inputColumns, context,keyToSqlNode);
                }
            }
        }

        return keyToSqlNode;
    }
}
