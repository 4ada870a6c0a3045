/*
 * Describes a pipeline step that drops one table, named by schema and table name. The names come
 * either from a sink vertex, which also sets the node name, or directly. isDropNodeFor pairs the
 * node with a target node holding the same schema and table. Validation, entities inherited from
 * parents and property lookup add nothing here.
 */
package io.milerix.awb.pipeline.nodes;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.pipeline.LabelSinkVertex;

import java.util.List;
import java.util.UUID;

/**
 * Drop table node, set up from a LabelSinkVertex or from a schema and table name
 */
public class DropTableNode extends PipelineNode {

    private String schemaName;

    private String tableName;

    /**
     * A fresh random UUID per instance, so two drop nodes for one table still differ by id.
     */
    public DropTableNode() { id = UUID.randomUUID().toString(); }

    public void setProperties(LabelSinkVertex sink) {
        // Sink id "s1" gives name "drop_table_s1"; the two-argument overload leaves the name as it
        // was.
        name = "drop_table_" + sink.getId();
        setProperties(sink.getSchemaName(), sink.getTableName());
    }

    public void setProperties(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    /**
     * setProperties must run first, or the null schemaName throws NullPointerException; both names
     * must match exactly and case-sensitively.
     */
    public boolean isDropNodeFor(TargetNode targetNode) {
        return schemaName.equals(targetNode.getSchemaName()) && tableName.equals(targetNode.getTableName());
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "DropTableNode{" +
                "schemaName='" + schemaName + '\'' +
                ", tableName='" + tableName + '\'' +
                "}, " + super.toString();
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        // it is an internal system node, nothing to check
    }

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {}

    @Override
    protected Entity getPropertyEntityById(String id) {
        // The node holds no property entities, so every id resolves to null.
        return null;
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return false;
    }
}
