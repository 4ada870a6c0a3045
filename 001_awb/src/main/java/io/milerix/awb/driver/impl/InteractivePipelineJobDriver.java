/*
 * Runs one interactive pipeline request and keeps the serialized response for the caller. Prepare
 * validates parameters and loads the control record only when the context's pipeline model has at
 * least one node. Execute either validates the DAG or builds it and stores the execution result.
 * It then serializes the response into the field that getExecutionResult returns.
 */
package io.milerix.awb.driver.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.BaseJobDriver;
import io.milerix.awb.exception.InteractivePipelineException;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.pipeline.builder.InteractivePipelineBuilder;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.pipeline.interactive.response.dto.PipelineResponse;

public class InteractivePipelineJobDriver extends BaseJobDriver {

    /**
     * Holds the serialized PipelineResponse, and stays null until execute completes without
     * throwing.
     */
    private String result;

    @Override
    public void prepare(JobContext jobContext) {
        super.prepare(jobContext);
        Pipeline pipeline = jobContext.getPipelineModel();
        if (pipeline != null && pipeline.getNodes() != null && !pipeline.getNodes().isEmpty()) {
            Dag<PipelineNode> pipelineDag = jobContext.getPipelineNodeDag();
            Preconditions.checkNotNull(pipelineDag, "Pipeline dag can not be null");
            AwbUtil.validatePipelineParameters(jobContext, pipelineDag);
            AwbUtil.loadControlRecord(jobContext);
        }
    }

    @Override
    public void execute(JobContext jobContext) {
        PipelineResponse pipelineResponse = new PipelineResponse();
        try {
            InteractivePipelineBuilder interactivePipelineBuilder = new InteractivePipelineBuilder();
            // In validate-only mode no result is set, but the empty response is still serialized.
            if (jobContext.isValidateDag()) {
                interactivePipelineBuilder.validatePipeline(jobContext);
            } else {
                ExecutionResult executionResult = interactivePipelineBuilder.buildPipeline(jobContext);
                pipelineResponse.setResult(executionResult);
            }
            this.result = AwbUtil.serialize(pipelineResponse);
        } catch (Exception | Error e) {
            Throwable rootCause = Throwables.getRootCause(e);
            for (Throwable throwable: Throwables.getCausalChain(e)) {
                if (throwable instanceof PipelineExecutionException) {
                    rootCause = throwable;
                    break;
                }
            }
            if (e instanceof PipelineExecutionException || rootCause instanceof  PipelineExecutionException) {
                Throwables.propagate(e);
            } else {
                Throwables.propagate(new InteractivePipelineException(jobContext.getViewNodeId(), e));
            }
        }
    }

    @Override
    public String getExecutionResult() {
        return this.result;
    }
}
