/*
 * Describes a pipeline as a map of nodes keyed by string and a list of directed edges read from
 * the JSON key pipeline_graph. validate checks that both collections are present and that every
 * edge names both ends. The two getEndNodesTargets methods scan the node map's values to pick out
 * nodes of one given class, or of a fixed set of target classes. Equality and hashing cover both
 * collections.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.awb.exception.IWRunTimeException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Pipeline {
  /**
   * A directed edge from one node reference to another, and validate requires both ends.
   */
  public static class PipelineEdge {
    private String from;
    private String to;
    /**
     * Defaults to LINK and is left out of equals, hashCode and toString, so two edges with the
     * same ends compare equal whatever their category.
     */
    private String category = "LINK";

    /**
    * Add validation for all mandatory fields of edge.
    * */
    public void validate() {
      Preconditions.checkNotNull(this.from, "From node in edge not specified!");
      Preconditions.checkNotNull(this.to, "To node in edge not specified!");
    }

    public String getFrom() {
      return from;
    }

    public void setFrom(String from) {
      this.from = from;
    }

    public String getTo() {
      return to;
    }

    public void setTo(String to) {
      this.to = to;
    }

    @Override
    public String toString() {
      return "PipelineEdge{"
          + "from='"
          + from
          + '\''
          + ", to='"
          + to
          + '\''
          + '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PipelineEdge that = (PipelineEdge) o;
      return Objects.equals(from, that.from) && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
      return Objects.hash(from, to);
    }
  }

  /**
   * Checks nodes, then the graph, then each edge in list order; the first missing value throws a
   * NullPointerException with its message, and an empty graph or empty node map passes.
   */
  public void validate() {
    Preconditions.checkNotNull(nodes, "No nodes specified!");
    Preconditions.checkNotNull(pipelineGraph, "Pipeline graph not specified!");
    pipelineGraph.forEach(PipelineEdge::validate);
  }

  private Map<String, PipelineNode> nodes;

  @JsonProperty("pipeline_graph")
  private List<PipelineEdge> pipelineGraph;

  public Map<String, PipelineNode> getNodes() {
    return this.nodes;
  }

  public void setNodes(Map<String, PipelineNode> nodes) {
    this.nodes = nodes;
  }

  /**
   * Keeps the values that are instances of nodeType, in the node map's iteration order, and
   * returns an empty list when none match; the node map must be set, or getNodes() gives null and
   * the stream call throws a NullPointerException.
   */
  public <T extends PipelineNode> List<T> getEndNodesTargets(Class nodeType) {
    List<T> nodes = Lists.newArrayList();
    try {
      nodes.addAll(
              getNodes().values()
                      .stream()
                      .filter(nodeType::isInstance)
                      .map(i -> (T) i)
                      .collect(Collectors.toList()));
    } catch (ClassCastException e) {
      IWRunTimeException.propagate(e,"CLASS_CAST_EXCEPTION");
    }

    return nodes;
  }

  public <T extends PipelineNode> List<T> getEndNodesTargets() {
    // Each class is scanned in turn, so results are grouped in this order, and a node that is an
    // instance of two listed classes is added once for each.
    List<Class> nodeTypes = Lists.newArrayList(new Class[]{TargetNode.class, MapRDBKeyStoreTarget.class, SnowFlakeTargetNode.class, AzureDWNode.class, CosmosdbTargetNode.class, RedshiftTargetNode.class});
    List<T> nodes = Lists.newArrayList();
    for (Class nodeType : nodeTypes) {
      try {
        nodes.addAll(
                getNodes().values()
                        .stream()
                        .filter(nodeType::isInstance)
                        .map(i -> (T) i)
                        .collect(Collectors.toList()));
      } catch (ClassCastException e) {
        IWRunTimeException.propagate(e,"CLASS_CAST_EXCEPTION");
      }
    }

    return nodes;
  }

  public List<PipelineEdge> getPipelineGraph() {
    return pipelineGraph;
  }

  public void setPipelineGraph(List<PipelineEdge> pipelineGraph) {
    this.pipelineGraph = pipelineGraph;
  }

  @Override
  public String toString() {
    return "Pipeline{" + "pipelineGraph=" + pipelineGraph + ", nodes=" + nodes + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Pipeline pipeline1 = (Pipeline) o;
    return Objects.equals(pipelineGraph, pipeline1.pipelineGraph)
        && Objects.equals(nodes, pipeline1.nodes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pipelineGraph, nodes);
  }
}
