/*
 * Base for converters that turn a parsed SQL node into a pipeline node attached after a given
 * parent.
 */
package io.milerix.awb.sqlimport.SqlOperations;

import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import org.apache.calcite.sql.SqlNode;

public abstract class SqlNodeConverter extends SqlConverter{

    public abstract PipelineNode convertToPipelineNode(PipelineNode parent, SqlNode sqlNode, VisitorContext context );
}
