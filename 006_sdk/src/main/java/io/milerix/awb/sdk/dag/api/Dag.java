package io.milerix.awb.sdk.dag.api;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Directed acyclic graph over nodes identified by string ids; the interface itself does not state
 * how cycles are rejected.
 */
public interface Dag<T extends DagNode> {

    /**
     * Add an edge between two nodes.
     *
     * @param from
     * @param to
     */
    void addEdge(T from, T to);

    /**
     * Add a disconnected DagNode into the Dag.
     * Disconnected node is a node that is not incoming or outgoing node for any other node in the Graph.
     *
     * @param from
     */
    void addDisconnectedNode(T from);


    /**
     * @return return those nodes which are disconnected nodes.
     */
    Collection<T> getAllDisconnectedNodes();


    /**
     * @return return the incoming nodes of the given node.
     */
    List<T> getIncomingNodes(T node);

    /**
     * @return return the outgoing nodes of the given node.
     */
    List<T> getOutgoingNodes(T node);

    /**
     * @return returns a graph topo sorted list of vertices.
     */
    List<T> getTopoSortedNodes();

    /**
     * @return returns all vertices in the Graph
     */
    List<T> getAllNodes();

    /**
     * @return returns start vertices in the graph that have indegree as 0
     */
    List<T> getStartNodes();

    /**
     * @return returns  end vertices in the Graph that have outdegree as 0
     */
    List<T> getEndNodes();

    /**
     * Check if the edge exist between two Nodes of the Dag
     *
     * @param from
     * @param to
     * @return true if exist else false.
     */
    boolean edgeExists(T from, T to);

    /**
     * Checks if the given node is part of the Dag
     *
     * @param node
     * @return true if node exist in the Dag else false.
     */
    boolean nodeExists(T node);

    /**
     * Looks a node up by the id returned from DagNode.getId.
     */
    T getNode(String id);

    /**
     * Marks the given nodes as start nodes of this graph.
     */
    void makeAsStartNodes(Set<T> startNodeId);

    /**
     * Marks the given nodes as end nodes of this graph.
     */
    void makeAsEndNodes(Set<T> endNodeId);

    /**
     * Counts edges, not nodes; disconnected nodes add nothing to it.
     */
    int getNumEdges();

    /**
     * Visit the nodes from start in Topological order
     * @param visitor
     */
    void visitInTopologicalOrder(Function<T, Boolean> visitor);

    /**
     * Visit the nodes in Reverse Topological order from end nodes
     * @param visitor
     */
    void visitInReverseTopologicalOrder(Function<T, Boolean> visitor);

    /**
     * Visit the ancestors of the given node
     * @param from
     * @param visitor
     */
    void visitAncestors(T from, BiFunction<T,T, Boolean> visitor);

    /**
     * Returns a dag that represents the ancestors of the given node.
     */
    Dag<T> getAncestorsDag(T node);
}
