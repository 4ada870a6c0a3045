/*
 * Prepares a pipeline job for its subclass's execute. After the base setup it caches the pipeline
 * id and name from the conf, loads the pipeline model and its node DAG from the context, and
 * rejects either one when null. It then validates parameters, loads the control record and
 * resolves node references against that DAG, the same sequence
 * PipelineBuildJobStateManager.validateJob runs.
 */
package io.milerix.awb.driver;

import com.google.common.base.Preconditions;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.utils.config.AwbUtil;

/**
 * Base driver for a pipeline.
 */
public abstract class PipelineBaseJobDriver extends BaseJobDriver {

    protected Pipeline pipeline;
    protected String pipelineId;
    protected String pipelineName;
    protected Dag<PipelineNode> pipelineDag;

    @Override
    public void prepare(JobContext jobContext) {
        super.prepare(jobContext);
        this.pipelineId = jobConf.getPipelineId();
        this.pipelineName = jobConf.getPipelineName();
        pipeline = jobContext.getPipelineModel();
        Preconditions.checkNotNull(pipeline, "Pipeline model can not be null");
        this.pipelineDag = jobContext.getPipelineNodeDag();
        Preconditions.checkNotNull(pipelineDag, "Pipeline dag can not be null");
        // These three steps work on the DAG cached above, so they run only after both null checks
        // pass.
        AwbUtil.validatePipelineParameters(jobContext, pipelineDag);
        AwbUtil.loadControlRecord(jobContext);
        PipelineUtil.resolvePipelineNodeReferences(jobContext, pipelineDag);
    }

    @Override
    public void cleanup(JobContext jobContext) {
        super.cleanup(jobContext);
    }
}
