/*
 * Shared checks for pipeline jobs: validateJob first null-checks the context's job id, pipeline
 * id, model and job type, then validates the pipeline DAG. DAG validation is skipped when the
 * DAG's checksum equals the one held in the audit-control context. Otherwise it requires target
 * end nodes and, when there are several sinks, ancestor sub-graphs that overlap. Failures surface
 * as exceptions from Guava Preconditions rather than as return values.
 */
package io.milerix.awb.job.validation;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.pipeline.SinkVertex;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PipelineJobValidator implements JobValidator {

    private static final Logger LOGGER  = LoggerFactory.getLogger(PipelineJobValidator.class);

    @Override
    public void validateJob(JobContext jobContext){
        validatePipelineJobConf(jobContext);
        validatePipelineDag(jobContext);
    }

    /**
     * checkNotNull throws NullPointerException with the given message on the first missing value.
     */
    void validatePipelineJobConf(JobContext jobContext) {
        Preconditions.checkNotNull(jobContext.getJobId(), "Job Id can not be null");
        Preconditions.checkNotNull(jobContext.getPipelineId(), "Pipeline id can not be null");
        Preconditions.checkNotNull(jobContext.getPipelineModel(), "Pipeline model can not be null");
        Preconditions.checkNotNull(jobContext.getJobType(), "Pipeline build mode can not be null");
    }

    public void validatePipelineDag(JobContext jobContext) {
        LOGGER.info("Validating Pipeline");
        Dag<PipelineNode> pipelineDag = jobContext.getPipelineNodeDag();
        long pipelineDagCheckSum = PipelineUtil.getPipelineDagCheckSum(pipelineDag);
        // An equal checksum is treated as an unchanged DAG, so the end-node and connectivity
        // checks below are skipped.
        if (pipelineDagCheckSum == jobContext.getAuditControlContext().getPipelineDagChecksum()) {
            LOGGER.info("No change in pipeline dag checksum. Skipping pipeline dag validation");
            return;
        }

        validateEndNodes(pipelineDag);
        validateIfDagDisconnected(pipelineDag);
    }

    private void validateEndNodes(Dag<PipelineNode> pipelineDag) {
        // checkState throws IllegalStateException; every end node must be a SinkVertex or
        // LoadTarget, and the DAG must count at least one sink.
        Preconditions.checkState(pipelineDag.getEndNodes().size()>0, "No end nodes in the pipeline");
        pipelineDag.getEndNodes().forEach(pipelineNode -> Preconditions.checkState(pipelineNode instanceof SinkVertex || pipelineNode instanceof LoadTarget,
                "End node is not a target node, id : %s\n%s",pipelineNode.getId(), pipelineNode));
        final int numSinkNodes = PipelineUtil.getNumSinkNodes(pipelineDag);
        LOGGER.debug("Number of targets in the wrapper dag : {}", numSinkNodes);
        Preconditions.checkState(numSinkNodes > 0, "Invalid number of targets, expected at least one");
    }

    private void validateIfDagDisconnected(Dag<PipelineNode> pipelineDag) {
        final int numSinkNodes = PipelineUtil.getNumSinkNodes(pipelineDag);
        if(numSinkNodes > 1){
            // one ancestor sub-dag per end node; each must share a node with at least one other
            List<Dag<PipelineNode>> subGraphs = pipelineDag.getEndNodes().stream()
                    .map(endNode -> pipelineDag.getAncestorsDag(endNode))
                    .collect(Collectors.toList());

            Set<Dag<PipelineNode>> connectedSubGraphs = Sets.newHashSet();
            // Compares each pair of sub-DAGs once, since j starts after i, and stops early once
            // every sub-DAG has been marked connected.
            for(int i = 0; i < subGraphs.size() && connectedSubGraphs.size() < subGraphs.size(); i++) {
                Dag<PipelineNode> thisDag = subGraphs.get(i);
                for(int j = i+1; j < subGraphs.size(); j++) {
                    Dag<PipelineNode> thatDag = subGraphs.get(j);
                    // Two sub-DAGs count as connected when any node id of one is found in the
                    // other.
                    if (thatDag.getAllNodes().stream().anyMatch(node -> thisDag.getNode(node.getId()) != null)) {
                        connectedSubGraphs.add(thisDag);
                        connectedSubGraphs.add(thatDag);
                    }
                }
            }

            // Example: with end nodes A, B and C, where A and B share a source but C does not, the
            // set holds only A and B; 2 differs from 3, so the check throws.
            Preconditions.checkState(subGraphs.size() == connectedSubGraphs.size(), "Disconnected pipeline graph is not supported! ");
        }
    }
}
