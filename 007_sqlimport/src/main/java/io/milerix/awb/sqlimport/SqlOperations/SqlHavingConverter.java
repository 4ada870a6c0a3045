/*
 * Handles a SELECT's HAVING clause. If there is one, it builds a filter node on fromNode whose
 * expression is the fixed `temp_having_condition = true`. With no HAVING clause it returns null.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;

public class SqlHavingConverter extends SqlNodeConverter{
    @Override
    public PipelineNode convertToPipelineNode(PipelineNode fromNode, SqlNode sqlNode, VisitorContext context) {
        SqlNode filterQuery = ((SqlSelect)sqlNode).getHaving();
        if (filterQuery != null) {
            SqlFilterConverter filterConverter = new SqlFilterConverter();
            return filterConverter.addFilterNode(Lists.newArrayList(fromNode, fromNode), null, context, null, false, true);
        }
            // Null means there is no HAVING clause and no node.
            return null;
    }
}
