/*
 * Builds the TargetNode that ends a query and writes out the select list from a single parent.
 * Select expressions are resolved against that parent. Unless the list uses a star, every column
 * must appear in the parent's output entities, or conversion stops with the missing names. The
 * node is configured in a fixed order: preConfigure, then the target table and location,
 * configure, then pipeline id and audit columns, and finally postConfigure.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.awb.audit.columns.AuditColumnFactory;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sdk.migrator.impl.TargetContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.util.EndNodeUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;

public class SqlTargetConverter extends SqlNodeConverter {

    private EndNodeUtils endNodeUtils;

    public SqlTargetConverter(){
        endNodeUtils = new EndNodeUtils();
    }
    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlSelect, VisitorContext context) {
        // fromNode must be non-null, because getTargetNode reads entities from the first parent.
        return getTargetNode(Lists.newArrayList(fromNode), context, ((SqlSelect) sqlSelect).getSelectList());
    }

    public TargetNode getTargetNode(List<PipelineNode> parents, VisitorContext context,SqlNodeList selectList) {
        NodeContext<PipelineNode> nodeContext = new TargetContext();
        setNodeContext(nodeContext, parents, context);
        // Only the first parent is used. Expressions are built from its input entities, while the
        // check below compares against its output entities.
        PipelineNode parent = parents.get(0);
        Map<String, String> selectExpression= getSelectExpressions(selectList,parent.getInputEntities(), context);
        if(!containsStar(selectList)){
            if(!endNodeUtils.allColumnsExistInInputEntities(selectExpression, parent.getOutputEntities(), context)){
                RuntimeException runtimeException = new RuntimeException(String.format(
                        String.format("select list columns {%s} are missing in target node %s",
                                String.join(",", endNodeUtils.mismatchedColumnList(selectExpression, parent.getOutputEntities(), context)),
                                nodeContext.getNodeId()))
                );
                Throwables.propagate(runtimeException);
            }
        }
        NodeConfig<TargetContext> config = new TargetNode();
        ((TargetContext) nodeContext).setSelectExpression(selectExpression);
        ((TargetContext) nodeContext).setAnonymousColumnMap(context.getAnonymousColumnMap());
        // Only a null context mode gets the OVERWRITE default here.
        if(context.getMode() == null){
            ((TargetContext) nodeContext).setMode("OVERWRITE");
        }
        config.preConfigure((TargetContext)nodeContext);

        // Without a target table in the context, the placeholder names schema and table are
        // written, along with the fixed HDFS location set below.
        String schemaName = (context.getTargetTable() != null) ? context.getTargetTable().schemaName : "schema";
        String tableName = (context.getTargetTable() != null) ? context.getTargetTable().tableName : "table";
        String hdfsLocation = "/tmp/default";

        ((TargetContext) nodeContext).setSchemaName(schemaName);
        ((TargetContext) nodeContext).setTableName(tableName);
        ((TargetContext) nodeContext).setHdfsLoc(hdfsLocation);
        config.configure((TargetContext)nodeContext);
        List<String> auditColumnList = AuditColumnFactory.getSQLImportAuditColumns();
        ((TargetContext) nodeContext).setPipelineId(context.getPipelineId());
        ((TargetContext) nodeContext).setAuditColumns(auditColumnList);
        config.postConfigure((TargetContext)nodeContext);
        return (TargetNode) config;
    }

}
