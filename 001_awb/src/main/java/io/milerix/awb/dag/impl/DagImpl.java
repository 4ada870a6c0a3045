/*
 * Keeps a directed acyclic graph of nodes keyed by id and refuses any edge that would close a
 * cycle. addEdge checks both ids against the stored nodes, then sorts a scratch copy of every edge
 * plus the new one. Only if that sort succeeds does it update the node map, the forward and
 * reverse adjacency and the disconnected set, and clear the cached sort, start and end lists.
 * Readers rebuild those caches lazily. The visit methods walk breadth-first from the start nodes,
 * the end nodes or a given node, and a callback decides whether each step counts.
 */
package io.milerix.awb.dag.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import io.milerix.awb.dag.impl.exceptions.CycleDetectedException;
import io.milerix.awb.dag.impl.exceptions.DuplicateNodeException;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.dag.api.DagNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most public methods are synchronized on the instance. The visit methods, equals, hashCode and
 * toString are not, so they take the lock only inside the getters they call.
 */
public class DagImpl<V extends DagNode> implements Dag<V> {

    private static Logger logger = LoggerFactory.getLogger(DagImpl.class);

    // Using linkedHashMap to keep to track the items in the same order in which they are added
    private Map<String, V> nodes = Maps.newLinkedHashMap();
    /**
     * Parent to children, one entry per edge; edgeExists in addEdge keeps an entry from repeating.
     */
    private Multimap<V, V> forwardGraph = ArrayListMultimap.create();
    /**
     * Mirror of forwardGraph (child to parents), written in the same addEdge call so incoming
     * lookups need no scan.
     */
    private Multimap<V, V> reverseGraph = ArrayListMultimap.create();
    /**
     * Nodes with no edges at all; each is also in nodes, and addEdge removes it from here once it
     * gains an edge.
     */
    private Map<String, V> disconnectedNodes = Maps.newLinkedHashMap();

    /**
     * Lazily built caches; null means stale, and resetCached restores that after any change.
     */
    private List<V> topoSortedNodes;
    private List<V> startNodes;
    private List<V> endNodes;
    /**
     * Set only on the scratch copy in detectCycle, so that copy's own addEdge calls do not recurse
     * into another cycle check.
     */
    private boolean skipCycleCheck = false;
    private boolean skipLogs = false;

    // Copies all edges plus the new one into a fresh dag and tries to sort it
    public synchronized boolean detectCycle(V from, V to) {
        // Returning false here lets the scratch dag accept every copied edge; any cycle then
        // surfaces in its sort.
        if (skipCycleCheck) {
            return false;
        }

        Dag newDag = new DagImpl();
        ((DagImpl)newDag).skipCycleCheck = true;
        ((DagImpl)newDag).skipLogs = true;

        // Only edges are copied, because disconnected nodes cannot take part in a cycle.
        for (Map.Entry<V, V> edge: forwardGraph.entries()) {
            newDag.addEdge(edge.getKey(), edge.getValue());
        }
        newDag.addEdge(from, to);
        try {
            // The sort throws CycleDetectedException when no remaining node has zero in-degree,
            // which is taken as proof of a cycle.
            newDag.getTopoSortedNodes();
        }
        catch(CycleDetectedException ex) {
            return true;
        }
        return false;
    }

    /**
     * Must run before any change to nodes or edges, or getters keep returning lists built for the
     * old graph.
     */
    private void resetCached() {
        topoSortedNodes = null;
        startNodes = null;
        endNodes = null;
    }

    /**
     * A node whose id is already stored passes only if it equals the stored node; a different
     * object with a different state under the same id is rejected.
     */
    private void checkForUnequalNode(V newNode) {
        V existing = nodes.get(newNode.getId());
        if (existing != null && !existing.equals(newNode)) {
            String message = String.format("Duplicate node detected. Existing %s, New node %s", existing.toString(), newNode.toString());
            logger.error(message);
            throw new DuplicateNodeException(message);
        }
    }

    // Abort edge creation if resulting dag has Cycle
    @Override
    public synchronized void addEdge(V from, V to) throws CycleDetectedException {
        checkForUnequalNode(from);
        checkForUnequalNode(to);

        // Tolerate duplicate operations, return
        if (edgeExists(from, to)) {
            logger.warn("Trying to add duplicate edge {} to {}", from, to);
            return;
        }

        // The cycle test runs before any map is touched, so a rejected edge leaves the graph
        // exactly as it was.
        if(detectCycle(from, to)) {
            logger.warn("Cycle detected in the graph, you can't add this edge");
            throw new CycleDetectedException("Cycle detected in the graph, you can't add this edge");
        }

        resetCached();

        // putIfAbsent keeps the instance first stored for an id; the checks above ensure any later
        // one is equal to it.
        nodes.putIfAbsent(from.getId(), from);
        nodes.putIfAbsent(to.getId(), to);
        // A node that gains an edge stops being disconnected, so it drops out of the disconnected
        // list that start and end nodes are seeded from.
        disconnectedNodes.remove(from.getId());
        disconnectedNodes.remove(to.getId());

        forwardGraph.put(from, to);
        reverseGraph.put(to, from);
    }

    @Override
    public synchronized void addDisconnectedNode(V node) {
        checkForUnequalNode(node);
        // Adding the same disconnected node twice only logs; adding a node that already has edges
        // fails the state check below with IllegalStateException.
        if (disconnectedNodes.containsKey(node.getId())) {
            logger.warn("Trying to add duplicate disconnected node {}", node);
            return;
        }

        boolean isConnected = nodes.get(node.getId()) != null;
        Preconditions.checkState(isConnected == false, "Cannot moveDirToDir from connected to disconnected "+node);
        resetCached();

        nodes.put(node.getId(), node);
        disconnectedNodes.put(node.getId(), node);
    }

    @Override
    public synchronized Collection<V> getAllDisconnectedNodes() {
        // Unlike getAllNodes, this returns the map's values view rather than a copy.
        return this.disconnectedNodes.values();
    }

    @Override
    public synchronized List<V> getAllNodes() {
        return ImmutableList.copyOf(this.nodes.values());
    }

    @Override
    public synchronized List<V>  getIncomingNodes(V node) {
        // Guava's multimap get returns an empty collection for an unknown node, so this yields an
        // empty list rather than null.
        return ImmutableList.copyOf(reverseGraph.get(node).iterator());
    }

    @Override
    public synchronized List<V>  getOutgoingNodes(V node) {
        return ImmutableList.copyOf(forwardGraph.get(node).iterator());
    }

    // Topological sort using Kahn's algorithm
    @Override
    public synchronized List<V>  getTopoSortedNodes() {
        // The cached list object itself is returned, so callers share it until the next change.
        if (topoSortedNodes != null) {
            return topoSortedNodes;
        }

        Map<V, Boolean> visited = new HashMap<>();
        Map<V, Integer> indegree = new HashMap<>();

        // Every node starts at in-degree zero; only nodes with parents appear as keys in the
        // reverse map and get overwritten below.
        for (V currNode: nodes.values()) {
            visited.put(currNode, false);
            indegree.put(currNode, 0);
        }

        Map<V, Collection<V>> reverseGraphMap = reverseGraph.asMap();

        for (V key: reverseGraphMap.keySet()) {
            indegree.put(key, reverseGraph.get(key).size());
        }

        topoSortedNodes = Lists.newArrayList();

        // Each pass scans nodes in insertion order and emits every unvisited node at in-degree
        // zero, decrementing its children as it goes. A child that appears later in the order can
        // therefore be emitted in the same pass. With edges a to b and b to c added in that order,
        // a single pass emits a, b, c.
        while (topoSortedNodes.size() < nodes.size()) {
            boolean found = false;
            for (V currNode: nodes.values()){
                if (indegree.get(currNode) == 0 && visited.get(currNode) == false) {
                    found = true;
                    topoSortedNodes.add(currNode);
                    visited.put(currNode, true);
                    for (V outNode: forwardGraph.get(currNode)) {
                        indegree.put(outNode, indegree.get(outNode)-1);
                    }
                }
            }
            // A pass that emits nothing while nodes remain means every remaining node has a parent
            // among the remaining nodes, i.e. a cycle.
            if (!found) {
                throw new CycleDetectedException("Cycle detected in the graph");
            }
        }

        if (!skipLogs) {
            logger.trace("Topological sort order: " + topoSortedNodes);
        }
        return topoSortedNodes;
    }

    @Override
    public synchronized List<V> getStartNodes() {
        if (startNodes != null) {
            return startNodes;
        }

        startNodes = Lists.newArrayList();
        // Disconnected nodes come first; the contains check below stops them from being added
        // twice, since they also have no incoming edges.
        startNodes.addAll(disconnectedNodes.values());

        Set<V> reverseGraphKeys = reverseGraph.keySet();
        for (V currNode: nodes.values()){
            if (reverseGraphKeys.contains(currNode) == false
                    && startNodes.contains(currNode) == false) {
                startNodes.add(currNode);
            }
        }
        logger.trace("Start nodes :"+startNodes);
        return startNodes;
    }

    @Override
    public synchronized List<V> getEndNodes() {
        if (endNodes != null) {
            return endNodes;
        }

        endNodes = Lists.newArrayList();
        endNodes.addAll(disconnectedNodes.values());

        Set<V> forwardGraphKeys = forwardGraph.keySet();
        for (V currNode: nodes.values()){
            if (forwardGraphKeys.contains(currNode) == false
                    && endNodes.contains(currNode) == false) {
                endNodes.add(currNode);
            }
        }
        logger.trace("End nodes :"+endNodes);
        return endNodes;
    }

    @Override
    public synchronized Dag<V> getAncestorsDag(V node) {
        Preconditions.checkNotNull(node, "Node cannot be null");
        // The node must be present by id; otherwise this throws IllegalStateException before
        // anything is built.
        Preconditions.checkState(nodes.get(node.getId()) != null, "Invalid node, not part of the dag : "+node);
        Dag<V> ancestorDag = new DagImpl();
        // A node with no parents is its own whole ancestry, so it goes in alone, as a disconnected
        // node.
        if (disconnectedNodes.get(node.getId()) != null || getStartNodes().contains(node)) {
            ancestorDag.addDisconnectedNode(node);
        } else {
            // Every edge on any path into the node is copied, so the node is the only one without
            // children in the result.
            visitAncestors(node, (parent, child) -> {
                ancestorDag.addEdge(parent, child);
                return true;
            });
        }
        Preconditions.checkState(ancestorDag.getEndNodes().size() == 1, "Ancestor dag needs to have only one end node, found "+ancestorDag.getEndNodes().size());
        Preconditions.checkState(ancestorDag.getEndNodes().get(0).equals(node), "Ancestor dag end node not the same as current node. Expected %s, Actual %s", node, ancestorDag.getEndNodes().get(0));
        return ancestorDag;
    }

    @Override
    public synchronized boolean nodeExists(V node) {
        return nodes.get(node.getId()) != null;
    }

    @Override
    public synchronized V getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    @Override
    public synchronized boolean edgeExists(V from, V to) {
        Preconditions.checkNotNull(from, "Invalid edge, From node cannot be null");
        Preconditions.checkNotNull(to, "Invalid edge, To node cannot be null");
        // Edge identity uses the nodes' equals, not only their ids.
        return forwardGraph.containsEntry(from, to);
    }

    @Override
    public synchronized int getNumEdges() {
        // Counts forward entries, one per edge.
        return forwardGraph.size();
    }

    public synchronized void makeAsStartNodes(Set<V> newStartNodes) {
        Preconditions.checkNotNull(newStartNodes, "New start nodes cannot be null");
        // Taken before resetCached so this local list keeps the old start nodes while addEdge
        // below clears the caches. Example: start nodes [a] and new set {s} give edge s to a,
        // leaving s as the only start node.
        List<V> currentStartNodes = getStartNodes();
        resetCached();
        newStartNodes.forEach(n -> {
            // In an empty graph there is nothing to link to, so each new node is added as
            // disconnected.
            if (currentStartNodes.isEmpty()) {
                addDisconnectedNode(n);
            } else {
                currentStartNodes.forEach(c -> addEdge(n, c));
            }
        });
    }

    @Override
    public synchronized void makeAsEndNodes(Set<V> newEndNodes) {
        Preconditions.checkNotNull(newEndNodes, "New end nodes cannot be null");
        // Same approach as makeAsStartNodes, but edges run from each old end node into each new
        // node.
        List<V> currentEndNodes = getEndNodes();
        resetCached();
        newEndNodes.forEach(n -> {
            if (currentEndNodes.isEmpty()) {
                addDisconnectedNode(n);
            } else {
                currentEndNodes.forEach(c -> addEdge(c, n));
            }
        });
    }

    // Invokes action on Parent, Child
    @Override
    public void visitAncestors(V startingNode, BiFunction<V, V, Boolean> action) {
        List<V> queue = Lists.newLinkedList();
        Set<V> completedNodes = Sets.newHashSet();
        // Marking the start as completed stops a path back to it from queueing it again.
        queue.add(startingNode);
        completedNodes.add(startingNode);
        while (!queue.isEmpty()) {
            // The action runs for every incoming edge, so a parent may be passed to it
            // more than once; it is queued only the first time.
            V child = queue.remove(0);
            // If the action returns false, the && skips the add, so that parent is not enqueued on
            // this edge and may still be enqueued through another child.
            getIncomingNodes(child).stream().filter(parent ->
                    action.apply(parent, child) && completedNodes.add(parent))
                    .forEach(queue::add);
        }
    }

    // Invokes action on Parent
    @Override
    public void visitInTopologicalOrder(Function<V, Boolean> action) {
        Set<V> completedNodes = Sets.newHashSet();
        List<V> queue = Lists.newLinkedList();
        queue.addAll(getStartNodes());

        while (queue.size() > 0) {
            V parent = queue.remove(0);
            // Only nodes whose action returns true count as completed; any child with a parent
            // that returned false is never enqueued.
            if (action.apply(parent)) {
                completedNodes.add(parent);
            }
            // One parent can have multiple child nodes
            // A parent would reach a child node only when all of its parents are visited(in topological order)
            getOutgoingNodes(parent).stream()
                    // Check if all parents for this child node are completed
                    // The other parent may not be in completedNodes yet
                    .filter(child -> getIncomingNodes(child).stream().allMatch(completedNodes::contains))
                    .forEach(queue::add);
        }
    }

    // Invokes action on Child
    @Override
    public void visitInReverseTopologicalOrder(Function<V, Boolean> action) {
        Set<V> completedNodes = Sets.newHashSet();
        List<V> queue = Lists.newLinkedList();
        // Disconnected nodes are in the end list, so each of them is visited too.
        queue.addAll(getEndNodes());

        while (queue.size() > 0) {
            V child = queue.remove(0);
            // A false result keeps this node from counting, so none of its parents is ever
            // enqueued.
            if (action.apply(child)) {
                completedNodes.add(child);
            }
            // One child can have multiple parent nodes
            // A child would reach a parent node only when all of its children are visited (in reverse topological order)
            getIncomingNodes(child).stream()
                    // Check if all children for this parent are completed
                    // The other children may not be in completedNodes yet
                    .filter(parent -> getOutgoingNodes(parent).stream().allMatch(completedNodes::contains))
                    .forEach(queue::add);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DagImpl<?> dag = (DagImpl<?>) o;
        // reverseGraph is left out because it mirrors forwardGraph; getClass means a subclass
        // instance is never equal.
        return Objects.equals(nodes, dag.nodes) &&
                Objects.equals(forwardGraph, dag.forwardGraph) &&
                Objects.equals(disconnectedNodes, dag.disconnectedNodes);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, keeping the two consistent.
        return Objects.hash(nodes, forwardGraph, disconnectedNodes);
    }

    @Override
    public String toString() {
        // Connected nodes show up only through forwardGraph.
        return "DagImpl{" +
                "forwardGraph=" + forwardGraph +
                ", disconnectedNodes=" + disconnectedNodes +
                '}';
    }
}
