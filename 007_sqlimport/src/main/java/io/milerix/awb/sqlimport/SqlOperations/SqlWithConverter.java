package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;

import java.util.Map;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWith;
import org.apache.calcite.sql.SqlWithItem;

/**
 * Converts each WITH item into its own DAG and records it by name, then converts the main body,
 * which can reference those names as tables.
 */
public class SqlWithConverter extends SqlOperatorConverter {
    /**
     * Item names and nodes of this WITH; a repeated name replaces the earlier node.
     */
    private Map<String, PipelineNode> aliasToDagMap = Maps.newHashMap();
    @Override
    public PipelineNode convertSqlOperatorToNode(SqlCall withCall, VisitorContext context) {
        context.setWithQueryFlag(true);
        SqlWith withSqlNode = (SqlWith) withCall;
        SqlNodeList withList= withSqlNode.withList;

        for(SqlNode item:withList.getList()){
            // The query level is reset before each item, so each item is converted as its own
            // top-level query and ends in a dummy filter rather than a target.
            context.setQueryLevel();
            SqlWithItem sqlWithItem= (SqlWithItem) item;
            SqlNode node= sqlWithItem.query;
            PipelineNode withListNode= node.accept(new ParseTreeVisitor(context));
            SqlNode name= sqlWithItem.name;
            aliasToDagMap.put(name.toString(), withListNode);
            context.setDagToAliasMap(aliasToDagMap);
        }
        // The flag is cleared and the level reset so the body is converted as the top-level query
        // and gets a real target.
        context.setWithQueryFlag(false);
        context.setQueryLevel();
        // The body may be any query node, such as a plain SELECT, a UNION or an ORDER BY.
        SqlNode target= withSqlNode.body;
        PipelineNode withNode = target.accept(new ParseTreeVisitor(context));
        return withNode;
    }
}
