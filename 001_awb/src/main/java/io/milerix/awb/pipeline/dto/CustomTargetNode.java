/*
 * A custom node that acts as a pipeline sink. It counts every output entity not flagged for
 * exclusion as used, passes reference resolution to its properties, and reports itself as an
 * interactive cut point. It is not intermediate, has no reference vertex and never matches an end
 * table.
 */
package io.milerix.awb.pipeline.dto;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.pipeline.Vertex;

import java.util.List;

public class CustomTargetNode extends AbstractCustomNode implements SinkVertex {

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // The parents list is ignored here: usage comes only from this node's own outputs that are
        // not excluded.
        outputEntities.stream()
                .filter(c -> !c.shouldExclude())
                .forEach(outputEntitiesUsed::add);
    }

    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        properties.resolveReferences(validator, this, jobContext);
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public Vertex getReference() {
        return null;
    }

    @Override
    public boolean isIntermediate() {
        return false;
    }

    @Override
    public boolean compareEndNode(String databaseName, String schemaName, String tableName) {
        return false;
    }
}
