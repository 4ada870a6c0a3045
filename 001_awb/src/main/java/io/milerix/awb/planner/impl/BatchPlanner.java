/*
 * Turns the pipeline node dag held in the job context into a batch plan of dependent tasks.
 * createPlan validates the dag only when its checksum differs from the one stored in the audit
 * context, marks which entities each node uses, and grants sink permissions when authorization is
 * on. It then splits the dag at cut points into sub-dags wrapped as PipelineNodeDagWrapper nodes:
 * each sub-dag ends in a sink, and later sub-dags read an intermediate table through a mock
 * source, with drop-table sub-dags placed after its readers. Finally each wrapper becomes one task
 * through TaskNodeGenerator, and sample tasks may follow targets.
 */
package io.milerix.awb.planner.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import io.milerix.adapters.filesystem.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.dag.impl.DagImpl;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.nodes.DropTableNode;
import io.milerix.awb.pipeline.nodes.PipelineNodeDagWrapper;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.plan.impl.BatchPlan;
import io.milerix.awb.planner.api.Planner;
import io.milerix.awb.sampling.handler.CreateSampleHandler;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.pipeline.EndVertex;
import io.milerix.awb.sdk.pipeline.LabelSinkVertex;
import io.milerix.awb.sdk.pipeline.SampleSinkVertex;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.plan.Plan;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.task.impl.RunnableTaskNode;
import io.milerix.awb.tools.AuthorizationUtil;
import io.milerix.awb.tools.PolicyUtils;
import io.milerix.awb.translator.TaskNodeGenerator;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.logger.AwbLogger;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.exception.MetadataAccessException;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchPlanner implements Planner<TaskNode> {

    /**
     * Metadata attached to each node of the pipeline flow
     */
    private static class NodeProps {
        /**
         * The end nodes that the node is associated with.
         */
        private Set<String> targetNodes = Sets.newHashSet();
        /**
         * Whether the node is a cut point.
         */
        private boolean isCutPoint;

        NodeProps() {
        }

        void addTargetNode(String targetNode) {
            this.targetNodes.add(targetNode);
        }

        Set<String> getTargetNodes() {
            return targetNodes;
        }

        boolean isCutPoint() {
            return isCutPoint;
        }

        /**
         * Only ever called with true in this class, so a node once marked stays a cut point.
         */
        void setCutPoint(boolean cutPoint) {
            this.isCutPoint = cutPoint;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchPlanner.class);
    /**
     * Null until createPlan sets it; the helper methods read it instead of taking it as a
     * parameter.
     */
    private JobContext jobContext;
    /**
     * Taken from jobContext by createPlan; its nodes' used-entity state is set before cut points
     * are computed.
     */
    private Dag<PipelineNode> pipelineDag;

    @Override
    public Plan<TaskNode> createPlan(JobContext jobContext, Pipeline pipeline) {
        // Both fields must be set before the helpers run, because validateDagSyntactic, the cut
        // point split and the task conversion all read them.
        this.jobContext = jobContext;
        this.pipelineDag = jobContext.getPipelineNodeDag();
        // Validation is skipped when the dag checksum matches the stored one, and the stored
        // checksum is written only after validateDagSyntactic returns, so a validation that throws
        // leaves the old checksum in place.
        long pipelineDagCheckSum = PipelineUtil.getPipelineDagCheckSum(pipelineDag);
        if (pipelineDagCheckSum == jobContext.getAuditControlContext().getPipelineDagChecksum()) {
            LOGGER.info("No change in pipeline dag checksum. Skipping pipeline syntactic dag validation");
        } else {
            validateDagSyntactic(jobContext);
            jobContext.getAuditControlContext().setPipelineDagChecksum(pipelineDagCheckSum);
        }

        if (JobConf.getInstance().autoExclusionEnabled()) {
            // Visit the original dag in reverse topological order so that all the
            // descendants of the current node have been visited.
            pipelineDag.visitInReverseTopologicalOrder(node -> {
                node.setEntitiesUsedFromParent(pipelineDag);
                return true;
            });
        } else {
            // all entities are used
            pipelineDag.visitInReverseTopologicalOrder(node -> {
                node.setEntitiesAsUsed();
                return true;
            });
        }

        // Permissions are granted for target nodes before any sub-dag or task is built.
        if (AuthorizationUtil.isAuthEnabled()) authorizeSinkResources();

        Dag<PipelineNodeDagWrapper> cutPointDag = convertToCutPointDag();
        return convertToTaskDag(cutPointDag);
    }

    /**
     * Builds a TaskNodeGenerator over the whole pipeline dag only to validate it; any exception is
     * logged and handed to IWRunTimeException.propagate with the BATCH_PIPELINE_PLAN_ERROR code.
     * It reads the pipelineDag field, so createPlan must have set that even though the context
     * arrives as a parameter.
     */
    public void validateDagSyntactic(JobContext jobContext) {
        try {
            TaskNodeGenerator sqlTaskNodeGenerator = new TaskNodeGenerator(pipelineDag, jobContext);
            sqlTaskNodeGenerator.validateDag();
        } catch (Exception e) {
            LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(e));
            IWRunTimeException.propagate(e, "BATCH_PIPELINE_PLAN_ERROR");
        }
    }

    /**
     * Every end node must be a TargetNode; for each one the target path is checked not to be the
     * file system root, then Hive permissions for its schema and that path are granted through the
     * job's policy. The failed root check and the unknown-type exception are both caught below and
     * reported under DT_TARGET_NODE_AUTHORIZATION_ERROR.
     */
    private void authorizeSinkResources() {
        try {
            PolicyUtils policy = AuthorizationUtil.getPolicyUtils(jobContext.getJobId());
            for (PipelineNode endNode : pipelineDag.getEndNodes()) {
                if (endNode instanceof TargetNode) {
                    TargetNode targetNode = (TargetNode) endNode;
                    String schemaName = targetNode.getSchemaName();
                    String hdfsLocation = targetNode.getHdfsLocation();
                    // The file system is opened only for the root check and is closed by
                    // try-with-resources before permissions are granted.
                    try (IWFileSystem fileSystem = IWFileSystem.getFileSystemFromPath(hdfsLocation)) {
                        Preconditions.checkState(!fileSystem.getHdfsUtils().isRoot(hdfsLocation), "Cannot use root folder as target path");
                    }
                    LOGGER.debug("Granting permissions for Schema: {} and Path: {}", schemaName, hdfsLocation);
                    policy.grantHivePermissionForDFBatchJob(schemaName, Sets.newHashSet(hdfsLocation));
                } else {
                    throw new UnsupportedOperationException("Unknown end node of type " + endNode.getClass());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while granting Authorization: {}", e.getLocalizedMessage());
            LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(e));
            IWRunTimeException.propagate(e, "DT_TARGET_NODE_AUTHORIZATION_ERROR");
        }
    }


    /**
     * Package-visible entry to the cut point split; it reads the pipelineDag field set by
     * createPlan.
     */
    Dag<PipelineNodeDagWrapper> convertToCutPointDag() {
        Dag<PipelineNodeDagWrapper> cutPointDag = createCutPointDag(pipelineDag);
        return cutPointDag;
    }

    /**
     * Compute dependencies of each node on the target.
     * Traverse ancestors of each end node and append the target dependency.
     */
    private Map<String, NodeProps> annotateNodesWithTarget(Dag<PipelineNode> pipelineDag) {
        // Example: with A -> B -> T1 and A -> C -> T2, A is annotated {T1, T2}, B gets {T1}, C
        // gets {T2}, and each end node gets only itself.
        Map<String, NodeProps> nodeIdToProps = Maps.newHashMap();
        LOGGER.debug("Annotating each node with the target nodes it used for");
        for (PipelineNode endNode : pipelineDag.getEndNodes()) {
            String endNodeId = endNode.getId();
            // Any end node that is neither a SinkVertex nor a LoadTarget stops annotation with
            // IllegalStateException.
            if (!(endNode instanceof SinkVertex) && !(endNode instanceof LoadTarget)) {
                LOGGER.error("Non target end node {}", endNodeId);
                throw new IllegalStateException("Non target end node " + endNodeId);
            }

            if (!nodeIdToProps.containsKey(endNodeId)) {
                nodeIdToProps.put(endNodeId, new NodeProps());
            }
            nodeIdToProps.get(endNodeId).addTargetNode(endNodeId);
            // Ancestors shared by several end nodes collect each of their ids, and these differing
            // sets later tell checkAndMarkAsCutPoint where the branches for different targets
            // split.
            for (PipelineNode ancestor : pipelineDag.getAncestorsDag(endNode).getAllNodes()) {
                String ancestorNodeId = ancestor.getId();
                if (!nodeIdToProps.containsKey(ancestorNodeId)) {
                    nodeIdToProps.put(ancestorNodeId, new NodeProps());
                }
                nodeIdToProps.get(ancestorNodeId).addTargetNode(endNodeId);
            }
        }
        LOGGER.debug("Done annotating each node with the target nodes");
        return nodeIdToProps;
    }

    /**
     * Creates dependency dag of cut points
     */
    private Dag<PipelineNodeDagWrapper> createCutPointDag(Dag<PipelineNode> pipelineDag) {
        // Annotations must exist before the walk, because checkAndMarkAsCutPoint compares each
        // node's target set with those of its children.
        Map<String, NodeProps> nodeIdToNodePropsMap = annotateNodesWithTarget(pipelineDag);
        // Holds only sinks that are intermediate, keyed by their cut point, so their tables can be
        // dropped once read.
        Map<PipelineNode, EndVertex> intermediateTargets = Maps.newHashMap();
        LOGGER.debug("Creating cut point dependency dag from wrapper dag");
        // Lets a later cut point find the wrapper of an ancestor cut point from the original
        // pipeline node.
        Map<PipelineNode, PipelineNodeDagWrapper> nodeToAncestorDag = Maps.newHashMap();
        Dag<PipelineNodeDagWrapper> outputCutPointDag = new DagImpl<>();
        // Topological order means every ancestor cut point has already been wrapped and stored in
        // nodeToAncestorDag before a descendant cut point looks it up to add an edge.
        pipelineDag.getTopoSortedNodes().forEach(pipelineNode -> {
            String nodeId = pipelineNode.getId();
            // A node that is not a cut point yields no wrapper here; it is copied into the sub-dag
            // of each downstream cut point that reaches it, so it may appear in more than one
            // sub-dag.
            checkAndMarkAsCutPoint(pipelineNode, pipelineDag, nodeIdToNodePropsMap);
            if (!nodeIdToNodePropsMap.get(nodeId).isCutPoint()) {
                LOGGER.debug("Node {} is not a cut point", nodeId);
                return;
            }
            // Filled with the cut points this sub-dag reads through mock sources; these become the
            // incoming edges of its wrapper.
            Set<PipelineNode> ancestorCutPoints = Sets.newHashSet();
            // Find ancestor cut-point sub-dag and isolate it in a separate dag
            Dag<PipelineNode> cutPointAncestorDag =
                    createCutPointAncestorDag(pipelineDag, pipelineNode, ancestorCutPoints, nodeIdToNodePropsMap);
            // Makes sure the sub-dag ends in a sink for this node's output; intermediate sinks are
            // recorded so their tables can be dropped later.
            setupIntermediateSink(pipelineNode, cutPointAncestorDag, intermediateTargets);
            PipelineNodeDagWrapper cutPointAncestorDagWrapper =
                    new PipelineNodeDagWrapper(nodeId, cutPointAncestorDag);
            nodeToAncestorDag.put(pipelineNode, cutPointAncestorDagWrapper);
            LOGGER.debug("Adding {} cut point dag dependencies for node {}", ancestorCutPoints.size(), nodeId);
            // A cut point that reads no other cut point has no dependencies and starts as a
            // disconnected node.
            if (ancestorCutPoints.isEmpty()) {
                outputCutPointDag.addDisconnectedNode(cutPointAncestorDagWrapper);
            } else {
                // Add dependency from ancestor dag wrapper to the current dag wrapper
                ancestorCutPoints.forEach(ancestorCutPoint -> {
                    PipelineNodeDagWrapper ancestorCutPointDag = nodeToAncestorDag.get(ancestorCutPoint);
                    if (!outputCutPointDag.edgeExists(ancestorCutPointDag, cutPointAncestorDagWrapper)) {
                        LOGGER.debug("Adding dag dependency edge between ancestor dags from:{}, to:{}", ancestorCutPoint.getId(), nodeId);
                        outputCutPointDag.addEdge(ancestorCutPointDag, cutPointAncestorDagWrapper);
                    }
                });
            }
        });
        // Drop nodes are added only after all cut points exist, since each one needs the full set
        // of wrappers that read its table.
        addDropIntermediateCutPointTableAfterUse(intermediateTargets, nodeToAncestorDag, outputCutPointDag);
        return outputCutPointDag;
    }

    /**
     * The mock source reads the table named from the pipeline id and node id, the same name
     * setupIntermediateSink writes to, which is how a downstream sub-dag picks up a cut point's
     * output.
     */
    private PipelineNode createMockSourceForBatchModeCutPoint(PipelineNode currentNode) {
        PipelineNode mockSourceNode = new SourceNode(currentNode, PipelineUtil.getBatchModeIntermediateTableName
                (jobContext.getPipelineId(), currentNode.getId()));
        return mockSourceNode;
    }

    /**
     * Add a sink if we already don't have one which keeps track of the current execution.
     */
    private EndVertex setupIntermediateSink(PipelineNode pipelineNode,
                                            Dag<PipelineNode> cutPointAncestorDag,
                                            Map<PipelineNode, EndVertex> intermediateTargets) {
        String tableName = PipelineUtil.getBatchModeIntermediateTableName(jobContext.getPipelineId(),
                pipelineNode.getId());
        String tablePath = AwbPathUtil.getBatchIntermediateBasePath(jobContext.getPipelineId(),
                pipelineNode.getId());
        LOGGER.debug("Node = {} TableName = {} TablePath = {}", pipelineNode.getName(), tableName, tablePath);
        // A sink that is not intermediate is not recorded, so no drop sub-dag is ever created for
        // it.
        EndVertex sink = PipelineUtil.injectSinkIfRequired(pipelineNode, cutPointAncestorDag, tableName, tablePath);
        if (sink.isIntermediate()) {
            intermediateTargets.put(pipelineNode, sink);
        } else {
            LOGGER.debug("Node is a user specified target : {}", sink.getId());
        }
        return sink;
    }

    /**
     * For each intermediate table, adds one drop sub-dag that depends on every wrapper reading
     * that table, so the table is dropped only after all of its readers have run.
     */
    private void addDropIntermediateCutPointTableAfterUse(Map<PipelineNode, EndVertex> intermediateTargets,
                                                          Map<PipelineNode, PipelineNodeDagWrapper> nodeToAncestorDag,
                                                          Dag<PipelineNodeDagWrapper> outputCutPointDag) {
        LOGGER.debug("Adding drop intermediate target table node dependency for {}", intermediateTargets.size());
        // Add intermediate target node drop node after each node
        intermediateTargets.forEach((pipelineNode, intermediateTargetNode) -> {
            Preconditions.checkState(intermediateTargetNode.isIntermediate(),
                    "Trying to drop non intermediate target node " + intermediateTargetNode.getId());
            PipelineNodeDagWrapper nodeDagWrapper = nodeToAncestorDag.get(pipelineNode);
            List<PipelineNodeDagWrapper> outgoingNodes = outputCutPointDag.getOutgoingNodes(nodeDagWrapper);
            // A cut point with an intermediate table but no downstream wrapper fails this state
            // check.
            Preconditions.checkState(!outgoingNodes.isEmpty(),
                    "Intermediate node has no outgoing nodes : " + pipelineNode.getId());
            PipelineNodeDagWrapper intermediateDropNodeDagWrapper =
                    createDropNodeDagForTarget(intermediateTargetNode);
            // The map is iterated in no fixed order, so a reader may already have an edge to the
            // drop wrapper of a table it reads itself; such drop wrappers are skipped, so one drop
            // never waits on another.
            outgoingNodes.forEach(outNodeDagWrapper -> {
                if (PipelineUtil.isIntermediateDropNodeDagWrapper(outNodeDagWrapper)) {
                    LOGGER.debug("Skipping adding drop intermediate table for Target Node {} dependency on {} " +
                                    "as its an intermediate drop dag",
                            intermediateTargetNode.getId(),
                            outNodeDagWrapper.getId());
                    return;
                }
                LOGGER.debug("Adding drop intermediate table for Target Node {} dependency on {}",
                        intermediateTargetNode.getId(),
                        outNodeDagWrapper.getId());
                // outNodeDagWrapper->intermediateDropNodeDagWrapper
                outputCutPointDag.addEdge(outNodeDagWrapper, intermediateDropNodeDagWrapper);
            });
        });
    }

    /**
     * Wraps one DropTableNode, configured from the sink, in its own sub-dag under a random id, so
     * each drop gets a distinct wrapper; the cast throws ClassCastException for any sink that is
     * not a LabelSinkVertex.
     */
    private PipelineNodeDagWrapper createDropNodeDagForTarget(EndVertex sink) {
        Dag<PipelineNode> dropNodeDag = new DagImpl<>();
        DropTableNode dropTableNode = new DropTableNode();
        dropTableNode.setProperties((LabelSinkVertex) sink);
        dropNodeDag.addDisconnectedNode(dropTableNode);
        PipelineNodeDagWrapper dropNodeDagWrapper =
                new PipelineNodeDagWrapper(UUID.randomUUID().toString(), dropNodeDag);
        return dropNodeDagWrapper;
    }

    private Dag<PipelineNodeDagWrapper> createSingleTargetDag(Dag<PipelineNode> pipelineDag) {
        int numTargets = PipelineUtil.getNumSinkNodes(pipelineDag);
        Preconditions.checkState(numTargets == 1, "Invalid number of targets, expected one, found " + numTargets);
        LOGGER.debug("Creating single target output dag");
        Dag<PipelineNodeDagWrapper> outputDagWrapper = new DagImpl<>();
        String dagId = pipelineDag.getEndNodes().get(0).getId();
        outputDagWrapper.addDisconnectedNode(new PipelineNodeDagWrapper(dagId, pipelineDag));
        return outputDagWrapper;
    }

    /**
     * Find ancestor cut-points for the current node and create a dag for the sub-tree
     */
    private Dag<PipelineNode> createCutPointAncestorDag(Dag<PipelineNode> nodeDag,
                                                        PipelineNode node,
                                                        Set<PipelineNode> ancestorCutPoints,
                                                        Map<String, NodeProps> nodeIdToNodePropsMap) {
        LOGGER.debug("Creating cut-point ancestor dag for current cut point {}", node.getId());
        Dag<PipelineNode> cutPointAncestorDag = new DagImpl<>();
        // Breadth-first walk up from the cut point: ancestors that are not cut points are enqueued
        // and copied with their edges, while source nodes and ancestor cut points are linked in
        // but not walked past.
        Queue<PipelineNode> ancestorQueue = Queues.newLinkedBlockingQueue();
        ancestorQueue.add(node);
        // Check if the ancestors are cut-point. If they are  replace with a source node.
        while (!ancestorQueue.isEmpty()) {
            PipelineNode currentNode = ancestorQueue.poll();
            List<PipelineNode> incomingNodes = nodeDag.getIncomingNodes(currentNode);
            // A node reached with no parents, such as the cut point itself when it is a root, must
            // still be added or it would be lost; a root that is not a source node (a custom
            // source) was already added with the edge to its child.
            if (incomingNodes.isEmpty() && !cutPointAncestorDag.nodeExists(currentNode)) {
                LOGGER.debug("No dependencies, adding as disconnected node {}", currentNode.getId());
                cutPointAncestorDag.addDisconnectedNode(currentNode);
            } else {
                for (PipelineNode incomingNode : incomingNodes) {
                    PipelineNode incomingNodeToAdd = incomingNode;
                    // Example: for cut point D with B -> D and C -> D, where B is a cut point and
                    // C is not, the sub-dag gets mockSource(B) -> D and C -> D, B goes into
                    // ancestorCutPoints, and C is enqueued so its own parents are added next.
                    if (!(incomingNode instanceof SourceNode)) {
                        if (nodeIdToNodePropsMap.get(incomingNode.getId()).isCutPoint()) {
                            LOGGER.debug("Node {} is an ancestor and is a cut point, so adding a mock source",
                                    incomingNode.getId());
                            // An ancestor cut point is replaced by a mock source reading its intermediate table
                            incomingNodeToAdd = createMockSourceForBatchModeCutPoint(incomingNode);
                            ancestorCutPoints.add(incomingNode);
                        } else {
                            ancestorQueue.add(incomingNode);
                        }
                    }
                    LOGGER.debug("Adding a dependency between {} -> {}", incomingNodeToAdd.getId(), currentNode.getId());
                    cutPointAncestorDag.addEdge(incomingNodeToAdd, currentNode);
                }
            }
        }
        LOGGER.debug("Num nodes {}, Num edges {} for cut point dependency graph : {}", cutPointAncestorDag.getAllNodes().size(),
                cutPointAncestorDag.getNumEdges(),
                node.getId());
        return cutPointAncestorDag;
    }

    /**
     * Marks a node as a cut point if it is an end vertex, or if cut point optimization is enabled
     * and an out-neighbour is annotated with different target nodes
     */
    private void checkAndMarkAsCutPoint(PipelineNode node, Dag<PipelineNode> pipelineNodeDag,
                                        Map<String, NodeProps> nodeIdToNodePropsMap) {
        String nodeId = node.getId();
        NodeProps nodeProps = nodeIdToNodePropsMap.get(nodeId);
        LOGGER.debug("Checking if node {} is a cut point. Annotations : {}", nodeId, nodeProps.getTargetNodes());
        // End vertices are checked first, so a sink is a cut point even when it has no incoming
        // nodes.
        if (node instanceof EndVertex) {
            nodeProps.setCutPoint(true);
            LOGGER.debug("Node {} is a cut point", nodeId);
            return;
        }

        // A root that is not an end vertex is never a cut point, so roots are always pulled into
        // the sub-dag of their consumers.
        if (pipelineNodeDag.getIncomingNodes(node).isEmpty()) {
            LOGGER.debug("No incoming nodes for node {}, not a cut point", nodeId);
            return;
        }

        // With the optimization off, only end vertices are cut points. Example: with S -> A, A ->
        // B -> T1 and A -> C -> T2, A is annotated {T1, T2} while its child B has {T1}, so with
        // the optimization on A becomes a cut point and its output goes to an intermediate table
        // read by both branches.
        for (PipelineNode outNode : pipelineNodeDag.getOutgoingNodes(node)) {
            NodeProps outnodeProps = nodeIdToNodePropsMap.get(outNode.getId());
            if (JobConf.getInstance().cutPointOptimizationEnabled() &&
                    !outnodeProps.getTargetNodes().equals(nodeProps.getTargetNodes())) {
                nodeProps.setCutPoint(true);
                LOGGER.debug("Node {} is a cut point. Out node {} has annotations : {}", nodeId, outNode.getId(), outnodeProps.getTargetNodes());
                break;
            }
        }
    }

    /*
     * Look up the target table.
     * Generate Sample
     * */
    private TaskNode getGenerateSampleTask(SampleSinkVertex vertex) {
        if(vertex instanceof TargetNode) {
                return new RunnableTaskNode(() -> {
                    TableDAO<PipelineTableEntity> tableRepository = MetadataAccessFactory.getTable();
                    try {
                        TargetNode targetNode = (TargetNode) vertex;
                        String tableId = tableRepository.findTable(targetNode.getSchemaName(), targetNode.getTableName());
                        String tableType = "pipeline_target";
                        // Set inside the task body, so the log context is in place when the sample
                        // handler runs.
                        AwbLogger.setIWMDC(jobContext);
                        CreateSampleHandler handler = new CreateSampleHandler(jobContext, tableId, tableType);
                        handler.createSampleTable();
                    } catch (MetadataAccessException e) {
                        e.printStackTrace();
                    }
                });
        }
        return null;
    }

    /**
     * Walks wrappers in topological order, so the task of each incoming wrapper is already in
     * nodeDagToTask when a dependant adds its edge; each wrapper's sub-dag becomes exactly one
     * generated task.
     */
    BatchPlan<TaskNode> convertToTaskDag(Dag<PipelineNodeDagWrapper> cutPointsDag) {
        LOGGER.debug("Converting to task dag. Num nodes {}", cutPointsDag.getAllNodes().size());
        Map<PipelineNodeDagWrapper, TaskNode> nodeDagToTask = Maps.newHashMap();
        Dag<TaskNode> taskNodeDag = new DagImpl<>();
        for (PipelineNodeDagWrapper dagWrapper : cutPointsDag.getTopoSortedNodes()) {
            LOGGER.debug("Generating sql for task wrapper : {} ", dagWrapper.getId());
            TaskNodeGenerator sqlTaskGenerator = new TaskNodeGenerator(dagWrapper.getPipelineNodeDag(), jobContext);
            TaskNode taskForNode = sqlTaskGenerator.generate();
            nodeDagToTask.put(dagWrapper, taskForNode);
            // A wrapper the cut point dag reports as disconnected gets its task added alone;
            // otherwise the task is linked from the task of every incoming wrapper.
            if (cutPointsDag.getAllDisconnectedNodes().contains(dagWrapper)) {
                LOGGER.debug("Adding task as disconnected node {}", taskForNode.getId());
                taskNodeDag.addDisconnectedNode(taskForNode);
            } else {
                for (PipelineNodeDagWrapper incomingDagWrapper : cutPointsDag.getIncomingNodes(dagWrapper)) {
                    TaskNode incomingTask = nodeDagToTask.get(incomingDagWrapper);
                    LOGGER.debug("Adding task dependency from {} -> {}", incomingTask.getId(), taskForNode.getId());
                    taskNodeDag.addEdge(incomingTask, taskForNode);
                }
            }
            //Adding sample creation child node to generate sample.
            for(PipelineNode node: dagWrapper.getPipelineNodeDag().getEndNodes()) {
                if (node instanceof SampleSinkVertex && !JobConf.getInstance().isSampleJobDisabled() &&
                        ((SampleSinkVertex) node).shouldCreateSample()) {
                    LOGGER.info("creating sample generation task for: {}.{}", ((TargetNode) node).getSchemaName(), ((TargetNode) node).getTableName());
                    TaskNode sampleTargetTask = getGenerateSampleTask((SampleSinkVertex) node);
                    taskNodeDag.addEdge(nodeDagToTask.get(dagWrapper), sampleTargetTask);
                }
            }
        }
        LOGGER.debug("Converted to task dag of size : {}", taskNodeDag.getAllNodes().size());
        return new BatchPlan<>(taskNodeDag);
    }
}
