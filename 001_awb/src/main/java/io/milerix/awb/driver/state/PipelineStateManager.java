/*
 * Reports a job state to the Governor for a pipeline and for the tables it writes.
 * updateGovernorState first updates the tables tied to the pipeline's end nodes and then the
 * pipeline itself, using the job id and pipeline id from the job context held since construction.
 * Tables are reached in two ways: through the reference table ids of TargetNode end nodes, and
 * through the metastore's pipeline tables whose target node id matches an end node. Each state
 * other than INVALID maps to one Governor call for a table and one for the pipeline.
 */
package io.milerix.awb.driver.state;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.tools.Governor;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.platform.common.core.EntityJobType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles managing the state of
 * driver executors job status and updates them
 * through the Governor.
 *
 * @see JobState
 */
public class PipelineStateManager {

    private static Logger LOGGER = LoggerFactory.getLogger(PipelineStateManager.class);

    /**
     * Supplies the pipeline model, job id and pipeline id for every update and is fixed at
     * construction.
     */
    private JobContext jobContext;

    public PipelineStateManager(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    public void updateGovernorState(JobState jobState) {
        this.updatePipelineTargetsState(jobState);
        this.updatePipelineGovernorState(jobState, jobContext.getJobId(), jobContext.getPipelineId());
    }

    private void updatePipelineTargetsState(JobState jobState) {
        Pipeline pipeline = jobContext.getPipelineModel();
        // The first list holds end nodes typed as TargetNode and is used for reference tables. The
        // second list, covering all end nodes, is matched against the pipeline tables by node id.
        List<TargetNode> targetNodes = pipeline.<TargetNode>getEndNodesTargets(TargetNode.class);
        List<PipelineNode> allEndNodes = pipeline.getEndNodesTargets();
        updateTargetNodesReferenceTableState(jobState, targetNodes);
        updateTargetTableState(jobState, allEndNodes);
    }

    private void updateTargetNodesReferenceTableState(JobState jobState, List<TargetNode> targetNodes) {
        // With no TargetNode end nodes only a warning is logged, and target nodes without a
        // reference table id are skipped without logging.
        if (targetNodes.isEmpty()) {
            LOGGER.warn("Skipping unlocking pipeline and tables");
        } else {
            targetNodes.forEach(targetNode -> {
                String referenceTableId = targetNode.getReferenceTableId();
                if (referenceTableId != null) {
                    updateGovernorTableState(jobState, jobContext.getJobId(), referenceTableId);
                }
            });
        }
    }

    private void updateTargetTableState(JobState jobState, List<PipelineNode> targetNodes) {
        LOGGER.debug("Unlock pipeline tables for pipeline id {}", jobContext.getPipelineId());

        // get all pipeline tables
        List<PipelineTableEntity> pipelineTargetTables = AwbMetastoreUtil.getPipelineTables(jobContext.getPipelineId());

        // we get the pipeline tables target ID and select the corresponding target table based on Id
        final Set<String> targetNodeIds = targetNodes.stream().map(PipelineNode::getId).collect(Collectors.toSet());
        // For example, with end nodes n1 and n2, a pipeline table whose target node id is n3 is
        // skipped, and one pointing at n1 gets the state update.
        for (final PipelineTableEntity pipelineTargetTable: pipelineTargetTables) {

            final String pipelineTargetTableId = pipelineTargetTable.getId();
            final String pipelineTableTargetNodeId = pipelineTargetTable.getTargetNodeId();

            // if target node of a pipeline table id is not part of the target nodes we skip it.
            if (!targetNodeIds.contains(pipelineTableTargetNodeId)) {
                LOGGER.debug("Skipping unlocking pipeline table id {}", pipelineTableTargetNodeId);
                continue;
            }

            // update the pipeline table
            updateGovernorTableState(jobState, jobContext.getJobId(), pipelineTargetTableId);

        }
    }

    private void updateGovernorTableState(JobState jobState, String jobId, String tableId) {
        LOGGER.debug("Updating governor state for pipeline table id {}", tableId);

        // A validation failure marks the table crawl as aborted, while an execution failure marks
        // it failed with the pipeline_build job type. INVALID falls to the default branch.
        switch (jobState) {
            case BUILD_VALIDATION_FAILURE:
                Governor.tableCrawlAborted(jobId, tableId);
                break;
            case BUILD_EXECUTION_FAILURE:
                Governor.tableCrawlFailed(jobId, tableId, EntityJobType.pipeline_build.name());
                break;
            case BUILD_SUCCESS:
                Governor.tableCrawlCompleted(jobId, tableId);
                break;
            case METACRAWL_FAILURE:
                Governor.tableMetadataCrawlFail(jobId, tableId);
                break;
            case METACRAWL_SUCCESS:
                Governor.tableMetadataCrawlCompleted(jobId, tableId);
                break;
            default:
                // The runtime exception is passed on with the error code INVALID_JOB_STATE.
                IWRunTimeException.propagate(new RuntimeException("invalid state " + jobState), "INVALID_JOB_STATE");
        }
    }

    private void updatePipelineGovernorState(JobState jobState, String jobId, String pipelineId) {
        LOGGER.debug("Update governor state for pipeline id {}", jobContext.getPipelineId());

        // Both build failure states report the same pipeline failure, and they differ only in the
        // table-level update above.
        switch (jobState) {
            case BUILD_VALIDATION_FAILURE:
            case BUILD_EXECUTION_FAILURE:
                Governor.pipelineBuildFailed(jobId, pipelineId);
                break;
            case BUILD_SUCCESS:
                Governor.pipelineBuildCompleted(jobId, pipelineId);
                break;
            case METACRAWL_FAILURE:
                Governor.pipelineMetadataFailed(jobId, pipelineId);
                break;
            case METACRAWL_SUCCESS:
                Governor.pipelineMetadataCompleted(jobId, pipelineId);
                break;
            default:
                IWRunTimeException.propagate(new RuntimeException("invalid state " + jobState), "INVALID_JOB_STATE");
        }
    }

}
