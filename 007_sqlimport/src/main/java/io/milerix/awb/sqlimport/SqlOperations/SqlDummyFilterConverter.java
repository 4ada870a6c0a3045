/*
 * Inserts a filter node flagged as a dummy filter after a given node, to check and trim the
 * columns a SELECT list needs. When a SELECT is given and its list has no star, every listed
 * column must exist in the parent's output entities, or a RuntimeException naming the missing
 * columns is thrown. Input entities of the new node that are not in the list are then marked
 * excluded.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.FilterNode;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.FilterContext;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.util.EndNodeUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlDummyFilterConverter extends SqlNodeConverter {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    private EndNodeUtils endNodeUtils = new EndNodeUtils();

    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlNode, VisitorContext context) {

       // The same node is listed twice as parent, so the filter context gets two inputs that both
       // point at fromNode. Only the first is read below, and the pipeline is updated with a
       // single parent.
       List<PipelineNode> parents = Lists.newArrayList(fromNode, fromNode);
       NodeContext<PipelineNode> nodeContext = new FilterContext();

       // The dummy-filter flag is set before setNodeContext runs.
       nodeContext.setWithFlagDummyFilter(true);
       setNodeContext(nodeContext, parents, context);

       NodeConfig<FilterContext> config = new FilterNode();
       config.preConfigure((FilterContext)nodeContext);

        // A null sqlNode skips the column check and leaves every exclude flag untouched.
        if(sqlNode != null) {
            SqlNodeList selectList = ((SqlSelect) sqlNode).getSelectList();
            PipelineNode parent = parents.get(0);

            Map<String, String> selectExpression = getSelectExpressions(selectList, parent.getInputEntities(), context);

            if(!containsStar(selectList) && !endNodeUtils.allColumnsExistInInputEntities(selectExpression, parent.getOutputEntities(), context)) {

                RuntimeException runtimeException = new RuntimeException(String.format(
                        String.format("select list columns {%s} are missing in target node %s",
                                String.join(",", endNodeUtils.mismatchedColumnList(selectExpression, parent.getOutputEntities(), context)),
                                nodeContext.getNodeId()
                        )
                ));
                // Throwables.propagate rethrows the RuntimeException unchanged, so conversion
                // stops here.
                Throwables.propagate(runtimeException);
            }

            // Exclude flags are set on the new node's input entities after preConfigure and before
            // configure.
            updateShouldExcludeFlag((PipelineNode) config, selectExpression);
        }

        config.configure((FilterContext)nodeContext);
        config.postConfigure((FilterContext)nodeContext);

        FilterNode node = (FilterNode)config;
        updatePipeline(Lists.newArrayList(fromNode), node, context);
        return node;
    }

    /**
     * Matches by given name with an exact, case-sensitive map lookup: entities named as keys of
     * selectExpression are kept and all others excluded. E.g. inputs a, b, c with SELECT a, c
     * leave only b excluded.
     */
    public void updateShouldExcludeFlag(PipelineNode node, Map<String, String> selectExpression) {
        node.getInputEntities().forEach(inputEntity -> {
            if(selectExpression.containsKey(inputEntity.getGivenName())) {
                inputEntity.getProperties().setExclude(Boolean.FALSE);
            }
            else {
                inputEntity.getProperties().setExclude(Boolean.TRUE);
            }
        });
    }
}
