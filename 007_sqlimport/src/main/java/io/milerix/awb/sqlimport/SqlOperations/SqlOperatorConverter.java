/*
 * Base for converters that take a SQL call and build a pipeline node from the context alone,
 * without a parent.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import org.apache.calcite.sql.SqlCall;

public abstract class SqlOperatorConverter extends SqlConverter {
    public abstract PipelineNode convertSqlOperatorToNode(SqlCall call, VisitorContext context);

}
