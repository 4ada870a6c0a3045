/*
 * Plans an interactive run of a pipeline. It turns the pipeline into a dag and lets a subclass
 * pick the sub dag to run. It then compares each node's current checksum with the checksum and
 * materialized flag stored for it in the metastore. The results, kept per node in NodeProps,
 * decide which cut points are rebuilt as tables, which stale tables are dropped, and where an
 * ancestor dag is cut off and read from an intermediate table instead. createPlan must follow
 * initialSetup, which fills every shared map the task-building methods read. The node cache is
 * written twice: once during planning, and again by a task made an end node of the plan.
 */
package io.milerix.awb.planner.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.dag.impl.DagImpl;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.api.BoundaryNode;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.nodes.DropTableNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.plan.impl.InteractivePlan;
import io.milerix.awb.planner.api.Planner;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.pipeline.EndVertex;
import io.milerix.awb.sdk.pipeline.LabelSinkVertex;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.task.impl.RunnableTaskNode;
import io.milerix.awb.translator.TaskNodeGenerator;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.metadata.impl.dto.pipeline_properties.PipelineProperties;
import io.milerix.metadata.impl.dto.pipeline_properties.nodes.NodeProperties;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InteractivePlanner implements Planner<TaskNode> {

    /**
     * Per-node result of comparing the stored cache entry with the current checksum; the public
     * predicates below combine its flags into the planner's decisions.
     */
    public static class NodeProps {
        private boolean isCutPoint;
        private boolean wasChecksumCached;
        private boolean wasMaterialized;
        /**
         * True when the node's checksum differs from the stored one, could not be computed inside
         * the sub dag, or any ancestor has this flag set.
         */
        private boolean nodeOrAncestorChanged;
        /**
         * Whether the node belongs to the planner's sub dag, the part of the pipeline being
         * planned in this run.
         */
        private boolean isInCurrentNodesAncestorDag;
        /**
         * Null when no checksum is known for the node, which keeps it out of the final cache and
         * counts it as not materialized.
         */
        private Long newChecksum;

        /**
         * setCutPoint runs before setMaterialized because setMaterialized may widen isCutPoint.
         * isInCurrentNodesAncestorDag is set before setMaterialized, which reads it.
         */
        NodeProps(PipelineNode node, InteractivePlanner planner) {
            setCutPoint(node, planner);
            this.isInCurrentNodesAncestorDag = planner.subDag.nodeExists(node);
            setMaterialized(node, planner);
        }

        private void setCutPoint(PipelineNode node, InteractivePlanner planner) {
            // A node is a cut point when it is flagged as one, or when any of its outgoing nodes
            // in the sub dag is a boundary node.
            this.isCutPoint = node.isInteractiveCutPoint() ||
                    planner.subDag.getOutgoingNodes(node).stream().anyMatch(i -> i instanceof BoundaryNode);
        }

        private void setMaterialized(PipelineNode node, InteractivePlanner planner) {
            if (node instanceof EndVertex && !(node instanceof BoundaryNode)) {
                // End vertices other than boundary nodes are never materialized.
                wasChecksumCached = false;
                wasMaterialized = false;
                nodeOrAncestorChanged = true;
                newChecksum = null;
                return;
            }
            // Removing the entry leaves in nodeIdToChecksumMap only cached nodes that never get
            // NodeProps, which createPlan later checks against the pipeline's node ids.
            NodeProperties nodeProperties = planner.nodeIdToChecksumMap.remove(node.getId());
            Long oldChecksum;
            if (nodeProperties == null) {
                oldChecksum = null;
                wasChecksumCached = false;
                wasMaterialized = false;
            } else {
                oldChecksum = nodeProperties.getCheckSum();
                wasChecksumCached = oldChecksum != null;
                // A stored null materialized flag counts as false.
                wasMaterialized = nodeProperties.getMaterialized() != null && nodeProperties.getMaterialized();
                if (wasMaterialized) {
                    Preconditions.checkState(wasChecksumCached, "wasChecksumCached is false but wasMaterialized is true!");
                }
            }

            try {
                // Given names are switched on only while the checksum is computed; the finally
                // block switches them off again even when getChecksum throws.
                planner.jobContext.useGivenNamesInExpressions(true);
                this.newChecksum = node.getChecksum();
            } catch (Exception e) {
                LOGGER.info("Error calculating checksum for node {}", node.getId());
                // Outside the viewed sub dag the old checksum is reused when one exists; otherwise
                // the node keeps a null checksum, and inside the sub dag it counts as changed, so
                // it and its descendants are computed again.
                if (!this.isInCurrentNodesAncestorDag && oldChecksum != null) {
                    this.newChecksum = oldChecksum;
                } else {
                    this.newChecksum = null;
                    nodeOrAncestorChanged = isInCurrentNodesAncestorDag;
                    return;
                }
            } finally {
                planner.jobContext.useGivenNamesInExpressions(false);
            }

            LOGGER.debug("Checksum for node {}: old={}, new={}", node.getId(), oldChecksum, this.newChecksum);
            // With no cached checksum, oldChecksum is null and equals gives false, so the node
            // counts as changed.
            if (newChecksum.equals(oldChecksum)) {
                // Ancestors are only checked when the node's own checksum is unchanged.
                List<PipelineNode> ancestorNodes = planner.originalDag.getAncestorsDag(node).getTopoSortedNodes();
                // The topological sort puts the node itself last; it is removed so that only true
                // ancestors are checked.
                Preconditions.checkState(ancestorNodes.remove(ancestorNodes.size()-1) == node);
                for (PipelineNode ancestorNode : ancestorNodes) {
                    if (planner.nodeIdToNodePropsMap.get(ancestorNode.getId()).hasNodeOrAncestorChanged()) {
                        nodeOrAncestorChanged = true;
                        return;
                    }
                }
                nodeOrAncestorChanged = false;
                // An unchanged node that was materialized before is treated as a cut point so its table can be reused.
                isCutPoint = isCutPoint || wasMaterialized;
                LOGGER.debug("Node {} has not changed", node.getId());
            } else {
                nodeOrAncestorChanged = true;
            }
        }

        private boolean hasNodeOrAncestorChanged() {
            return this.nodeOrAncestorChanged;
        }

        private boolean isInCurrentNodesAncestorDag() {
            return this.isInCurrentNodesAncestorDag;
        }

        public boolean isCutPoint() {
            return isCutPoint;
        }

        public boolean wasMaterialized() {
            return this.wasMaterialized;
        }

        public Long getNewChecksum() {
            return this.newChecksum;
        }

        /**
         * Example: an unchanged cut point in the sub dag that was materialized before gives false,
         * so its table is read again; if it was never materialized, or it or an ancestor changed,
         * it gives true.
         */
        public boolean shouldMaterialize() {
            return isCutPoint() && isInCurrentNodesAncestorDag() && (hasNodeOrAncestorChanged() || !wasMaterialized());
        }

        /**
         * A changed node outside the sub dag is not rebuilt in this run, so its old table no
         * longer matches the node and is dropped.
         */
        public boolean shouldDropNonViewingNode() {
            return wasMaterialized() && !isInCurrentNodesAncestorDag() && hasNodeOrAncestorChanged();
        }

        /**
         * In the save made during planning, a node being rebuilt loses its entry until the final
         * save, so a run that stops early leaves no entry claiming its table.
         */
        public boolean shouldKeepInIntermediateCache() {
            return wasChecksumCached && !shouldMaterialize();
        }

        /**
         * Example: a changed node in the sub dag is kept because this run recomputes it, a changed
         * node outside it is left out, and an unchanged node is kept only if it had a cached
         * checksum.
         */
        public boolean shouldKeepInFinalCache() {
            if (getNewChecksum() == null) {
                return false;
            }

            if (hasNodeOrAncestorChanged()) {
                return isInCurrentNodesAncestorDag();
            }

            return this.wasChecksumCached;
        }

        /**
         * Inside the sub dag every cut point either keeps its earlier table or gets a new one in
         * this run; outside it, only the earlier table of an unchanged node still counts.
         */
        public boolean isMaterialized() {
            if (getNewChecksum() == null) {
                return false;
            }

            if (isInCurrentNodesAncestorDag()) {
                return isCutPoint();
            }

            return wasMaterialized() && !hasNodeOrAncestorChanged();
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(InteractivePlanner.class);
    private JobContext jobContext;
    /**
     * The whole pipeline as a dag; the ancestor checks and the search for nodes after changed
     * nodes use it.
     */
    public Dag<PipelineNode> originalDag;
    /**
     * The part of originalDag that is planned and run, chosen by the subclass's function in
     * initialSetup.
     */
    protected Dag<PipelineNode> subDag;
    private Dag<TaskNode> taskNodeDag;
    // Validation errors that are handed on to the plan.
    private PipelineExecutionException validationErrors;
    /**
     * Task made for each pipeline node, filled in topological order so a child can find the tasks
     * of its cut-point ancestors.
     */
    private Map<PipelineNode, TaskNode> nodeToTaskMap;
    /**
     * First sample task made for each source table id.
     */
    private Map<String, TaskNode> copySampleTasks;
    /**
     * NodeProps per node id, built lazily during validation.
     */
    public Map<String, NodeProps> nodeIdToNodePropsMap;
    /**
     * Cache entries loaded from the metastore; each NodeProps removes the entry it reads.
     */
    protected Map<String, NodeProperties> nodeIdToChecksumMap;
    /**
     * Every drop task is generated from the single drop-table node, whose properties are set right
     * before each generate call.
     */
    private TaskNodeGenerator dropTableGenerator;
    private DropTableNode dropTableNode;
    /**
     * Ids of all nodes in the pipeline, used to find cached entries of nodes that were deleted.
     */
    private Set<String> originalPipelineNodes = new HashSet<>();

    @Override
    public Plan<TaskNode> createPlan(JobContext jobContext, Pipeline pipeline) {
        // initialSetup must run first, as it sets every field that createPlan reads.
        initialSetup(jobContext, pipeline);
        return createPlan();
    }

    /**
     * Implementations call the three-argument form below with the function that picks the sub dag.
     */
    protected abstract void initialSetup(JobContext jobContext, Pipeline pipeline);

    protected void initialSetup(JobContext jobContext, Pipeline pipeline, Function<Dag<PipelineNode>, Dag<PipelineNode>> getSubDag) {
        this.jobContext = jobContext;
        this.originalDag = PipelineUtil.convertToDag(pipeline);

        if (originalDag != null && originalDag.getAllNodes() != null) {
            originalDag.getAllNodes().forEach(node -> originalPipelineNodes.add(node.getId()));
        }

        // The sub dag must exist before validation, because NodeProps and the task generator both
        // read it.
        this.subDag = getSubDag.apply(originalDag);
        this.nodeIdToNodePropsMap = Maps.newHashMap();
        // A pipeline with no stored properties starts with an empty cache, so each node counts as
        // changed.
        PipelineProperties pipelineProperties = AwbMetastoreUtil.getNodeProperties(jobContext.getPipelineId());
        if (pipelineProperties != null) {
            this.nodeIdToChecksumMap = pipelineProperties.getNodeProperties();
        } else {
            this.nodeIdToChecksumMap = Maps.newHashMap();
        }
        // Validation builds the NodeProps, so jobContext, subDag and nodeIdToChecksumMap must be
        // set before it runs.
        validateDag();
        this.taskNodeDag = new DagImpl<>(); // Resets the existing dag if we were using this instance twice.
        this.nodeToTaskMap = Maps.newHashMap();
        this.copySampleTasks = Maps.newHashMap();
        // The drop-table node sits alone in its own dag, so dropTableGenerator produces only drop
        // tasks.
        Dag<PipelineNode> dropTableDag = new DagImpl<>();
        this.dropTableNode = new DropTableNode();
        dropTableDag.addDisconnectedNode(dropTableNode);
        this.dropTableGenerator = new TaskNodeGenerator(dropTableDag, this.jobContext);
    }

    /**
     * Validates the sub dag and, through the callbacks handed to the generator, builds NodeProps
     * for each node the generator asks about.
     */
    private void validateDag() {
        jobContext.setPipelineNodeDag(this.originalDag);
        jobContext.setResolutionSeverity(Severity.LOW);
        // Creates a node's props on first use, after resolving its references and marking its
        // entities as used, and reports whether the node or an ancestor changed.
        Function<PipelineNode, Boolean> shouldValidateNode = node -> {
            NodeProps props = nodeIdToNodePropsMap.get(node.getId());
            if (props == null) {
                node.resolveReferences(jobContext);
                node.setEntitiesAsUsed();
                props = new NodeProps(node, this);
                nodeIdToNodePropsMap.put(node.getId(), props);
            }
            return props.hasNodeOrAncestorChanged();
        };
        Function<PipelineNode, Dag<PipelineNode>> getAncestorDag = node -> {
            Dag<PipelineNode> newAncestorDag;
            if (node instanceof SourceNode || originalDag.getIncomingNodes(node).isEmpty()) {
                // A source node's dag, or that of another node without parents (a custom source),
                // holds only the node itself.
                newAncestorDag = new DagImpl<>();
                newAncestorDag.addDisconnectedNode(node);
            } else {
                newAncestorDag = createAncestorDagForValidation(originalDag, node);
            }
            PipelineUtil.injectSinkIfRequired(node, newAncestorDag);
            return newAncestorDag;
        };
        final TaskNodeGenerator taskNodeGenerator = new TaskNodeGenerator(subDag, this.jobContext);
        try {
            taskNodeGenerator.validateDag(shouldValidateNode, getAncestorDag);
        } catch (PipelineExecutionException e) {
            // The errors are kept for the plan, so errors of lower severity do not stop planning.
            this.validationErrors = e;
            for (PipelineNode node : subDag.getAllNodes()) {
                // The first sub dag node with HIGH severity is marked as the prime offender and
                // the exception is rethrown, which ends planning.
                if (node.getErrors().getSeverity() == Severity.HIGH) {
                    e.setPrimeOffender(node);
                    Throwables.propagate(this.validationErrors);
                }
            }
        }
    }

    /**
     * Walks up from the node copying edges, but stops at a cut point whose cache entry stays valid
     * and puts in its place a source reading its intermediate table; in schema mode the walk never
     * stops early.
     */
    private Dag<PipelineNode> createAncestorDagForValidation(Dag<PipelineNode> nodeDag, PipelineNode node) {
        Dag<PipelineNode> newAncestorDag = new DagImpl<>();
        nodeDag.visitAncestors(node, (parent, child) -> {
            NodeProps props = nodeIdToNodePropsMap.get(parent.getId());
            PipelineNode newIncomingNode;
            boolean shouldAscend;
            if (!jobContext.isSchemaMode() && props.isCutPoint() && props.shouldKeepInIntermediateCache()) {
                LOGGER.debug("Node {} is an ancestor and is a cut point which hasn't been changed yet,  so adding a mock source", parent.getId());
                newIncomingNode = createIntermediateSource(parent);
                shouldAscend = false;
            } else {
                newIncomingNode = parent;
                shouldAscend = true;
            }
            newAncestorDag.addEdge(newIncomingNode, child);
            return shouldAscend;
        });
        return newAncestorDag;
    }

    private Plan<TaskNode> createPlan() {
        // Drop the tables of nodes that were materialized but are outside the current sub dag and have changed.
        this.nodeIdToNodePropsMap.forEach((nodeId, props) -> {
            if (props.shouldDropNonViewingNode()) {
                this.taskNodeDag.addDisconnectedNode(createDropTableTaskNode(nodeId));
            }
        });
        createTaskNodeDag(this.subDag);

        // Drop the tables of cached nodes that are no longer in the pipeline
        this.nodeIdToChecksumMap.keySet().forEach(nodeId -> {
            // At this point nodeIdToChecksumMap holds only entries that got no NodeProps, so only
            // tables of ids no longer in the pipeline are dropped here.
            if (!originalPipelineNodes.contains(nodeId))
                this.taskNodeDag.addDisconnectedNode(createDropTableTaskNode(nodeId));
        });

        // The intermediate cache is saved now, while planning; the final cache is saved by a task
        // that runs after all others. Both leave out the nodes after a changed node that this run
        // does not plan (after a refreshed source), so a later view computes them again.
        Set<String> nodesAfterChangedNodes = getNodesAfterChangedNodes();
        // Each save reads the stored map afresh, so this one keeps only the entries that stay
        // valid while the tasks run.
        saveChecksumMap(jobContext, nodeIdToNodePropsMap, NodeProps::shouldKeepInIntermediateCache, nodesAfterChangedNodes);
        TaskNode checksumWriteTask = new RunnableTaskNode(() -> saveChecksumMap(jobContext, nodeIdToNodePropsMap, NodeProps::shouldKeepInFinalCache, nodesAfterChangedNodes));
        this.taskNodeDag.makeAsEndNodes(Sets.newHashSet(checksumWriteTask));
        // Validation errors below HIGH severity travel with the plan.
        return new InteractivePlan<>(this.taskNodeDag, this.validationErrors);
    }

    /**
     * The nodes outside this run's sub dag that come after a node whose checksum changed.
     */
    private Set<String> getNodesAfterChangedNodes() {
        Set<String> nodeIds = new HashSet<>();
        // Topological order puts each parent before its child. Example: source S changed and has
        // props, A has no props and S as parent, B is A's child: A is added through S's flag, and
        // B because A is already in nodeIds.
        for (PipelineNode node : originalDag.getTopoSortedNodes()) {
            if (!nodeIdToNodePropsMap.containsKey(node.getId()) && originalDag.getIncomingNodes(node).stream().anyMatch(parent -> nodeIds.contains(parent.getId())
                    || nodeIdToNodePropsMap.containsKey(parent.getId()) && nodeIdToNodePropsMap.get(parent.getId()).hasNodeOrAncestorChanged())) {
                nodeIds.add(node.getId());
            }
        }
        return nodeIds;
    }

    /**
     * Removes the leave-out ids, then for each node with props either writes its new checksum and
     * materialized flag or removes its entry; entries of nodes without props stay as stored.
     */
    private static void saveChecksumMap(JobContext jobContext, Map<String, NodeProps> nodeIdToNodePropsMap, Function<NodeProps, Boolean> shouldWrite,
                                        Set<String> nodesToLeaveOut) {
        String pipelineId = jobContext.getPipelineId();
        PipelineProperties pipelineProperties = AwbMetastoreUtil.getNodeProperties(pipelineId);
        Map<String, NodeProperties> nodeProperties = Maps.newHashMap();
        if (pipelineProperties != null && pipelineProperties.getNodeProperties() != null) {
            nodeProperties = pipelineProperties.getNodeProperties();
        }
        nodeProperties.keySet().removeAll(nodesToLeaveOut);
        for (String nodeId : nodeIdToNodePropsMap.keySet()) {
            NodeProps props = nodeIdToNodePropsMap.get(nodeId);
            if (shouldWrite.apply(nodeIdToNodePropsMap.get(nodeId))) {
                // In schema mode no node is recorded as materialized.
                boolean materialized = !jobContext.isSchemaMode() && props.isMaterialized();
                NodeProperties nodeProp = new NodeProperties();
                nodeProp.setCheckSum(props.getNewChecksum());
                nodeProp.setMaterialized(materialized);
                nodeProperties.put(nodeId, nodeProp);
            } else {
                nodeProperties.remove(nodeId);
            }
        }
        PipelineProperties properties = new PipelineProperties();
        properties.setPipelineId(pipelineId);
        properties.setNodeProperties(nodeProperties);
        AwbMetastoreUtil.updateNodeProperties(properties);
    }

    /**
     * Topological order makes each cut point's task exist before a descendant's ancestor dag looks
     * it up in nodeToTaskMap.
     */
    private void createTaskNodeDag(Dag<PipelineNode> pipelineDag) {
        LOGGER.debug("Creating task dag");
        for (PipelineNode pipelineNode : pipelineDag.getTopoSortedNodes()) {
            NodeProps props = nodeIdToNodePropsMap.get(pipelineNode.getId());
            boolean shouldCreateTask = shouldCreateTaskForNodeWithProp(pipelineNode, props);
            if (shouldCreateTask) {
                // Only injected end vertices may lack props.
                Preconditions.checkState(props != null || (pipelineNode instanceof EndVertex && ((EndVertex) pipelineNode).isInjected()), "props not found!");
                createTaskAndAddToDag(pipelineDag, pipelineNode);
            }
        }
    }

    private boolean shouldCreateTaskForNodeWithProp(PipelineNode pipelineNode, NodeProps props) {
        // Nodes without props and nodes that should be materialized get a task; in schema mode only end nodes do.
        boolean createTaskNodeForPipelineNode = props == null || props.shouldMaterialize();
        if (jobContext.isSchemaMode()) {
            return this.subDag.getOutgoingNodes(pipelineNode).isEmpty();
        } else {
            return createTaskNodeForPipelineNode;
        }
    }

    /**
     * A source node gets a sample task from the batch engine's handler. Any other node gets a task
     * generated from an ancestor dag cut at cut points and ending in a target, with edges from the
     * tasks of cut points built in this run.
     */
    private void createTaskAndAddToDag(Dag<PipelineNode> nodeDag, PipelineNode node) {
        LOGGER.debug("Computing data for node {}", node.getId());
        if (node instanceof SourceNode) {
            SourceNode sourceNode = (SourceNode) node;
            BaseHandler handler = ExecutionHandler.getInstance().getHandler(jobContext.getBatchEngine());
            TaskNode sampleTask = handler.getSampleTask(jobContext.getPipelineId(), sourceNode);
            // Sample tasks of the same table run after the first one created for it.
            TaskNode existingTask = copySampleTasks.get(sourceNode.getTableId());
            if (existingTask != null) {
                this.taskNodeDag.addEdge(existingTask, sampleTask);
            } else {
                this.taskNodeDag.addDisconnectedNode(sampleTask);
                copySampleTasks.put(sourceNode.getTableId(), sampleTask);
            }
            // Recorded so descendants cut at this node can depend on its task.
            nodeToTaskMap.put(node, sampleTask);
        } else {
            Set<TaskNode> dependentTasks = Sets.newHashSet();
            Dag<PipelineNode> newAncestorDag = createAncestorDagForCreatingTask(nodeDag, node, dependentTasks);
            // The intermediate target uses the same table name that createIntermediateSource
            // reads, so a later node cut here reads what this task writes.
            EndVertex target = createIntermediateTarget(node, newAncestorDag);
            TaskNodeGenerator taskNodeGenerator = new TaskNodeGenerator(newAncestorDag, this.jobContext);
            final TaskNode selectTask = taskNodeGenerator.generate();

            // An intermediate target table is dropped before it is written again.
            if (target.isIntermediate()) {
                // The shared drop-table node is set from the target just before generate is
                // called.
                this.dropTableNode.setProperties((LabelSinkVertex) target);
                final TaskNode dropTask = this.dropTableGenerator.generate();
                this.taskNodeDag.addEdge(dropTask, selectTask);
            } else {
                this.taskNodeDag.addDisconnectedNode(selectTask);
            }

            if (!dependentTasks.isEmpty()) {
                LOGGER.debug("Adding cut point dag dependencies for node {}", node.getId());
                for (TaskNode dependentTask : dependentTasks) {
                    if (!this.taskNodeDag.edgeExists(dependentTask, selectTask)) {
                        this.taskNodeDag.addEdge(dependentTask, selectTask);
                    }
                }
            }
            nodeToTaskMap.put(node, selectTask);
        }
    }

    /**
     * Like the validation walk, but outside schema mode every cut point stops the walk, whether or
     * not its cache entry is valid, and its table is read instead.
     */
    private Dag<PipelineNode> createAncestorDagForCreatingTask(Dag<PipelineNode> nodeDag, PipelineNode node,
                                                               Set<TaskNode> dependentTasks) {
        Dag<PipelineNode> newAncestorDag = new DagImpl<>();
        nodeDag.visitAncestors(node, (parent, child) -> {
            NodeProps props = nodeIdToNodePropsMap.get(parent.getId());
            PipelineNode newIncomingNode;
            boolean shouldAscend;
            if (!jobContext.isSchemaMode() && props.isCutPoint()) {
                LOGGER.debug("Node {} is an ancestor and is a cut point, so adding a mock source", parent.getId());
                // A boundary cut point gets an intermediate target injected into nodeDag, and the
                // boundary node's own source stands in for it.
                if (parent instanceof BoundaryNode) {
                    this.createIntermediateTarget(parent, nodeDag);
                    newIncomingNode = (PipelineNode)((BoundaryNode) parent).getSource();
                } else {
                    newIncomingNode = createIntermediateSource(parent);
                }
                // The walk stops at a cut point, so a cut point being materialized becomes a dependent task
                if (props.shouldMaterialize()) {
                    // The lookup relies on topological task creation having already made the
                    // parent's task.
                    dependentTasks.add(nodeToTaskMap.get(parent));
                }

                shouldAscend = false;
            } else {
                newIncomingNode = parent;
                shouldAscend = true;
            }
            newAncestorDag.addEdge(newIncomingNode, child);
            return shouldAscend;
        });
        return newAncestorDag;
    }

    /**
     * Wraps the node in a source that reads its intermediate table, named from the pipeline id and
     * the node id.
     */
    private PipelineNode createIntermediateSource(PipelineNode currentNode) {
        String tableName = PipelineUtil.getInteractiveModeIntermediateTableName(jobContext.getPipelineId(),
                currentNode.getId());
        return new SourceNode(currentNode, tableName);
    }

    /**
     * The table name and path come from the pipeline id and node id, matching
     * createIntermediateSource and createDropTableTaskNode.
     */
    private EndVertex createIntermediateTarget(PipelineNode cutPointNode, Dag<PipelineNode> ancestorDag) {
        String tableName = PipelineUtil.getInteractiveModeIntermediateTableName(
                jobContext.getPipelineId(), cutPointNode.getId());
        String tablePath = AwbPathUtil.getInteractiveIntermediateBasePath(jobContext.getPipelineId(), cutPointNode.getId());
        return PipelineUtil.injectSinkIfRequired(cutPointNode, ancestorDag, tableName, tablePath);
    }

    /**
     * Targets the node's intermediate table in the workspace schema; since the name depends only
     * on ids, it can also drop tables of nodes no longer in the pipeline.
     */
    private TaskNode createDropTableTaskNode(String nodeId) {
        String schemaName = JobConf.getInstance().getAWBWorkspaceSchema();
        String tableName = PipelineUtil.getInteractiveModeIntermediateTableName(jobContext.getPipelineId(), nodeId);
        dropTableNode.setProperties(schemaName, tableName);
        return this.dropTableGenerator.generate();
    }
}
