/*
 * Links a named input port to the node feeding it. resolveReferences checks the port name. When
 * the owning node asks for input port validation, it looks the linked node up in the job's
 * pipeline DAG, keeps it, and checks that an edge joins the two nodes in either direction.
 * getChecksum mixes the port id with the linked node id.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.utils.config.AwbUtil;

public class Port {
  private static final String PORT_NAME_KEY = "port_name";
  private static final String LINKED_NODE_ID_KEY = "node_id";
  /**
   * Not read from JSON, so it must be set through setId before getChecksum, which calls
   * id.hashCode().
   */
  @JsonIgnore private String id;

  @JsonProperty(PORT_NAME_KEY)
  private String name;

  @JsonProperty(LINKED_NODE_ID_KEY)
  private String linkedNodeId;

  @JsonIgnore private PipelineNode linkedNode;

  public long getChecksum() {
    return id.hashCode() + 31 * AwbUtil.hashCode(linkedNodeId);
  }

  public void resolveReferences(Validator validator, PipelineNode currentNode, JobContext jobContext) {
    validator.checkNotNullAndNotEmpty(name, PORT_NAME_KEY);
    Dag<PipelineNode> pipelineNodeDag = jobContext.getPipelineNodeDag();
    // When this check is off, linkedNodeId may be null and linkedNode keeps whatever value it
    // already had.
    if (currentNode.inputPortValidate()) {
      Preconditions.checkNotNull(
              linkedNodeId, String.format("Incoming edge missing: %s", currentNode.getName()));
      linkedNode = pipelineNodeDag.getNode(linkedNodeId);
      validator.checkState(
              linkedNode != null,
              String.format("Node %s Linked to Port %s doesn't exist in pipeline.", linkedNodeId, name));
      // Guarded so the edge check does not call getName on a node the DAG did not return.
      if (linkedNode != null) {
        validator.checkState(
                pipelineNodeDag.edgeExists(linkedNode, currentNode)
                        || pipelineNodeDag.edgeExists(currentNode, linkedNode),
                String.format("Edge not found between %s and %s!", linkedNode.getName(), currentNode.getName()));
      }
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLinkedNodeId() {
    return linkedNodeId;
  }

  public void setLinkedNodeId(String linkedNodeId) {
    this.linkedNodeId = linkedNodeId;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public PipelineNode getLinkedNode() {
    return linkedNode;
  }
}
