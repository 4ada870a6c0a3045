/*
 * Converts a SELECT DISTINCT list into a distinct pipeline node over a single parent. Each
 * distinct column is named by its alias or, for an anonymous alias, by a name generated from the
 * expression.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.DistinctNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.DistinctContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;

public class SqlDistinctConverter extends SqlNodeConverter {

    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode selectCall, VisitorContext context) {
        List<String> expressionList = new ArrayList<>();
        SqlNodeList sqlSelectList = ((SqlSelect) selectCall).getSelectList();

        // Maps each select item's output name to its expression text, resolved against the
        // parent's input entities.
        Map<String, String> selectExpressions = getSelectExpressions(sqlSelectList, fromNode.getInputEntities(), context);

        for(Map.Entry<String, String> select : selectExpressions.entrySet()) {

            // A plain column whose name and expression match ignoring case is kept as is; e.g. a
            // stays a, while x AS y contributes y.
            if(select.getValue().equalsIgnoreCase(select.getKey())) {
                expressionList.add(select.getValue());
            }
            else {
                String alias = select.getKey();
                // For an anonymous alias, the column name is derived from the expression text
                // instead.
                String columnName = isAnonymousColumn(alias) ? getAnonymousColumnName(select.getValue(), context) : alias;
                expressionList.add(columnName);
            }
        }
        DistinctNode node = addDistinctNode(fromNode, context, expressionList);
        return node;
    }

    public DistinctNode addDistinctNode(PipelineNode parent, VisitorContext context, List<String> expressions) {

        NodeContext<PipelineNode> nodeContext = new DistinctContext();
        setNodeContext(nodeContext, Lists.newArrayList(parent), context);

        NodeConfig<DistinctContext> config = new DistinctNode();
        config.preConfigure((DistinctContext)nodeContext);

        ((DistinctContext)nodeContext).setDistinctColumns(expressions);
        config.configure((DistinctContext)nodeContext);
        config.postConfigure((DistinctContext)nodeContext);

        return (DistinctNode) config;
    }
}
