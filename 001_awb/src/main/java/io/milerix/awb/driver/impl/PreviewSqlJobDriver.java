/*
 * Builds a preview of a pipeline node's SQL and keeps it as a serialized response string. execute
 * creates a PreviewSqlBuilder and runs initSetup before getNodeSql on the same job context. It
 * wraps either the result or the error in one PipelineResponse, and getExecutionResult hands back
 * that string. prepare, validate and cleanup do nothing here.
 */
package io.milerix.awb.driver.impl;

import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.BaseJobDriver;
import io.milerix.awb.executor.impl.PreviewSQLResult;
import io.milerix.awb.pipeline.builder.preview.PreviewSqlBuilder;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.pipeline.interactive.response.dto.PipelineResponse;

public class PreviewSqlJobDriver extends BaseJobDriver{

    /**
     * Holds the serialized PipelineResponse from the last execute call and is null until execute
     * runs.
     */
    private String result;

    @Override
    public void prepare(JobContext jobContext) {

    }

    @Override
    public void validate(JobContext jobContext) {

    }

    @Override
    public void cleanup(JobContext jobContext) {

    }

    @Override
    public void execute(JobContext jobContext) {

        PipelineResponse viewSqlResponse = new PipelineResponse();

        try{
            PreviewSqlBuilder previewSqlBuilder = new PreviewSqlBuilder();
            previewSqlBuilder.initSetup(jobContext);
            PreviewSQLResult previewSQLResult = previewSqlBuilder.getNodeSql(jobContext);
            viewSqlResponse.setResult(previewSQLResult);
        }catch (Exception e){
            LOGGER.error("Error while trying to execute {}", Throwables.getStackTraceAsString(e));
            // Failures are recorded in the response instead of being thrown, so the serialize step
            // below still runs after an error.
            viewSqlResponse.setErrors(AwbUtil.convertToErrorWrapper(e));
        }

        result = AwbUtil.serialize(viewSqlResponse);

    }

    @Override
    public String getExecutionResult() {

        return result;
    }
}
