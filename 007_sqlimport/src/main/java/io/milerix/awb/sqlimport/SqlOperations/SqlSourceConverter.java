/*
 * Resolves the FROM clause of a SELECT into the node that feeds the rest of the chain. A table
 * name, with or without an alias, is first looked up in the context's DagToAliasMap, which can
 * hold nodes built earlier under that name. If no node is found there, the table becomes a new
 * SourceNode configured from the context's table-id and column maps. Any other FROM form is handed
 * to SqlSubQueryConverter. The alias, or the table name when there is none, is recorded against
 * the node in NodeToAliasMap.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.NodeContext;
import io.milerix.awb.sdk.migrator.impl.SourceContext;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.structure.Source;
import io.milerix.awb.sqlimport.structure.TableIdentifier;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlSourceConverter extends SqlNodeConverter {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlNode, VisitorContext context) {
        return convertSourceTableQuery(((SqlSelect) sqlNode).getFrom(), context);
    }

    public PipelineNode convertSourceTableQuery(SqlNode fromQuery, VisitorContext context) {
        String alias=null;
        boolean isSimpleFrom=false;
        if(fromQuery instanceof SqlIdentifier){
            isSimpleFrom=true;
        }
        // An aliased table arrives as a call whose first operand is the identifier and whose
        // second is the alias. The identifier is unwrapped so that the code below treats both
        // forms alike.
        if(fromQuery instanceof SqlBasicCall  && ((SqlBasicCall) fromQuery).getOperandList().get(0) instanceof SqlIdentifier){
            alias = context.getSqlUtils().formatString(((SqlBasicCall) fromQuery).getOperandList().get(1).toString());
            isSimpleFrom=true;
            fromQuery=((SqlBasicCall) fromQuery).getOperandList().get(0);
        }

        if(isSimpleFrom){
            String schemaName="default";
            String tableName="";
            // Example: sales.orders gives schema sales and table orders, while orders alone keeps
            // schema default. Only the first two name parts are read.
            if((((SqlIdentifier)fromQuery).names.size()>=2)){
                schemaName=((SqlIdentifier)fromQuery).getComponent(0).getSimple();
                tableName=((SqlIdentifier)fromQuery).getComponent(1).getSimple();
            }else{
                tableName=((SqlIdentifier)fromQuery).getComponent(0).getSimple();
            }

            //If the table is already in the DAG and this is a right self join, return a dummy filter node.
            PipelineNode node=null;
            // DagToAliasMap is keyed by the bare table name, so the schema plays no part in this
            // match.
            if(context.getDagToAliasMap().containsKey(tableName)){
                PipelineNode check = context.getDagToAliasMap().get(tableName);
                // For a right self join on a node already in the pipeline, a dummy filter over
                // that node is returned instead of the node itself, and no alias is recorded.
                if(context.getNodes().containsValue(check) && context.isRightSelfJoin()){
                    SqlDummyFilterConverter sqlDummyFilterConverter = new SqlDummyFilterConverter();
                    PipelineNode versionFilterNode = sqlDummyFilterConverter.convertToPipelineNode(context.getDagToAliasMap().get(tableName), null, context);
                    return versionFilterNode;
                }
                node=context.getDagToAliasMap().get(tableName);
                context.getNodeToAliasMap().put(node, (alias==null)?tableName:alias);

            }else{
                TableIdentifier table = new TableIdentifier(context.getSqlUtils().formatString(schemaName),context.getSqlUtils().formatString(tableName));
                // The LinkedHashSet keeps the column order of the list taken from the context's
                // map.
                Set<String> columnSet = new LinkedHashSet<String>(getColumnList(schemaName, tableName, context));
                Source source = new Source(table , (alias==null)?tableName:alias, columnSet);
                node = addSourceNode(context, source);
                context.getNodeToAliasMap().put(node, (alias==null)?tableName:alias);
            }
            return node;
        } else {
            SqlSubQueryConverter converter=new SqlSubQueryConverter();
            PipelineNode node = converter.convertToPipelineNode(null, fromQuery, context);
            return node;
        }
    }

    /**
     * Fills a SourceContext with a fresh node id, the alias as its name, the columns and the table
     * id. It then runs preConfigure, configure and postConfigure in that order on a new
     * SourceNode, which is itself the returned node.
     */
    private PipelineNode addSourceNode(VisitorContext context, Source source) {
        NodeContext<PipelineNode> nodeContext = new SourceContext();
        nodeContext.setNodeId(context.getNodeUniqueId());
        nodeContext.setName(source.alias);
        ((SourceContext) nodeContext).setInputColumns(source.getInputColumns());
        ((SourceContext) nodeContext).setTableId(context.getTableToIdMap().get(source.tableIdentifier));
        nodeContext.setSqlConverterUtils(context.getSqlUtils());

        NodeConfig<SourceContext> config = new SourceNode();
        config.preConfigure((SourceContext) nodeContext);
        config.configure((SourceContext) nodeContext);
        config.postConfigure((SourceContext) nodeContext);

        return (SourceNode) config;
    }

    private List<String> getColumnList(String schemaName, String tableName, VisitorContext context){
        // The table must be a key in TableToColumnsMap under the unformatted schema and table
        // names. A missing entry yields null, which Lists.newArrayList rejects with a
        // NullPointerException.
        LinkedHashSet<String> columns = context.getTableToColumnsMap().get(new TableIdentifier(schemaName,tableName));

        return Lists.newArrayList(columns);
    }
}
