/*
 * Maps configuration values and request types to the concrete helper, driver, validator, state
 * manager and request object for a job. Each method switches on an enum, and any value without a
 * case ends in IllegalArgumentException. String names become EntityJobType through valueOf, which
 * also throws IllegalArgumentException for an unknown name. Batch jobs use the entity job type to
 * pick drivers, validators and state managers, so those three mappings cover the same four types.
 * Interactive requests go through getRequestObject and getInteractiveJobDriver, whose request-type
 * cases must agree.
 */
package io.milerix.awb.dispatcher.job;

import com.google.common.base.Preconditions;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.dispatcher.job.helper.DatabricksJobHelper;
import io.milerix.awb.dispatcher.job.helper.LivyJobHelper;
import io.milerix.awb.dispatcher.job.helper.NativeJobHelper;
import io.milerix.awb.dispatcher.job.helper.SparkJobHelper;
import io.milerix.awb.dispatcher.job.state.impl.CreateSampleJobStateManager;
import io.milerix.awb.dispatcher.job.state.impl.DeleteJobStateManager;
import io.milerix.awb.dispatcher.job.state.impl.MetaImportJobStateManager;
import io.milerix.awb.dispatcher.job.state.impl.PipelineBuildJobStateManager;
import io.milerix.awb.driver.JobDriver;
import io.milerix.awb.driver.impl.BatchPipelineJobDriver;
import io.milerix.awb.driver.impl.CreateSampleJobDriver;
import io.milerix.awb.driver.impl.InteractivePipelineJobDriver;
import io.milerix.awb.driver.impl.MetadataImportJobDriver;
import io.milerix.awb.driver.impl.PipelineDeleteJobDriver;
import io.milerix.awb.driver.impl.PreviewSqlJobDriver;
import io.milerix.awb.driver.impl.SQLImportJobDriver;
import io.milerix.awb.driver.impl.TableSampleDriver;
import io.milerix.awb.job.validation.BatchPipelineJobValidator;
import io.milerix.awb.job.validation.DeleteJobValidator;
import io.milerix.awb.job.validation.InteractivePipelineJobValidator;
import io.milerix.awb.job.validation.JobValidator;
import io.milerix.awb.job.validation.MetadataImportJobValidator;
import io.milerix.awb.job.validation.SampleJobValidator;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.job.interactive.RequestType;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.metadata.pipeline.interactive.request.dto.GetSQLImportRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.GetSampleRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.GetTableSampleRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.ValidatePipelineRequest;
import io.milerix.platform.common.core.EntityJobType;

import java.io.IOException;

public class JobFactory {

    public static DispatcherJobHelper getJobHelper(JobConf jobConf) {
        // The dispatcher type string is converted first, then each known type gets its own helper
        // built on the same JobConf.
        JobDispatcherType jobDispatcherType = JobDispatcherType.getJobDispatcherTypeFrom(jobConf.getJobDispatcherType());

        // return job helper for the jobDispatcherType.
        switch (jobDispatcherType) {
            case NATIVE_JOB: return new NativeJobHelper(jobConf);
            case SPARK: return new SparkJobHelper(jobConf);
            case DATABRICKS_JOB: return new DatabricksJobHelper(jobConf);
            case LIVY_JOB: return new LivyJobHelper(jobConf);
            default: throw new IllegalArgumentException("Unknown job type : " + jobDispatcherType);
        }
    }

    /**
     * Returns the driver's fully qualified class name, not an instance. The string must match an
     * EntityJobType constant name exactly, including case.
     */
    public static String getDriverClass(String pipelineJobType) {

        switch (EntityJobType.valueOf(pipelineJobType)) {
            case pipeline_build:
                return BatchPipelineJobDriver.class.getName();
            case generate_sample:
                return CreateSampleJobDriver.class.getName();
            case delete_entity:
                return PipelineDeleteJobDriver.class.getName();
            case pipeline_metadata:
                return MetadataImportJobDriver.class.getName();
            default:
                throw new IllegalArgumentException(pipelineJobType + " is not supported in Pipeline");
        }
    }

    /**
     * Precondition: use this with job types other than AWB_BATCH, because that branch calls
     * EntityJobType.valueOf on the null entity type passed here.
     */
    public static JobValidator getJobValidator(JobType jobType) {
        return getJobValidator(jobType, null);
    }

    public static JobValidator getJobValidator(JobType jobType, String entityJobTypeStr) {
        // A null job type fails here with NullPointerException carrying this message, before the
        // switch is reached.
        Preconditions.checkNotNull(jobType, "Pipeline build mode can not be null.");

        switch (jobType) {
            case AWB_INTERACTIVE: return new InteractivePipelineJobValidator();
            case AWB_BATCH:
            {
                // Every inner case returns or throws, so control never falls through to the outer
                // default.
                switch (EntityJobType.valueOf(entityJobTypeStr)) {
                    case pipeline_build:
                        return new BatchPipelineJobValidator();
                    case generate_sample:
                        return new SampleJobValidator();
                    case delete_entity:
                        return new DeleteJobValidator();
                    case pipeline_metadata:
                        return new MetadataImportJobValidator();
                    default:
                        throw new IllegalArgumentException(entityJobTypeStr + " is not supported in Pipeline");
                }

            }

            default: throw new IllegalArgumentException("Unsupported awb job type " + jobType);
        }

    }

    public static JobStateManager getJobStateManager(JobConf jobConf) {
        // Keyed on the entity job type; each manager is built with the JobConf it manages.
        switch (EntityJobType.valueOf(jobConf.getEntityJobType())) {
            case pipeline_build:
                return new PipelineBuildJobStateManager(jobConf);
            case generate_sample:
                return new CreateSampleJobStateManager(jobConf);
            case delete_entity:
                return new DeleteJobStateManager(jobConf);
            case pipeline_metadata:
                return new MetaImportJobStateManager(jobConf);
            default:
                throw new IllegalArgumentException(jobConf.getEntityType() + " is not supported in Pipeline");
        }
    }

    public static Object getRequestObject(RequestType requestType, String requestJson) throws IOException {

        switch (requestType) {
            // Cases without a return fall through, so these four node-level requests share
            // GetSampleRequest parsing.
            case VIEW_NODE_DATA:
            case GET_NODE_SQL:
            case GET_NODE_SCHEMA:
            case REFRESH_SAMPLE_DATA: return AwbUtil.parse(requestJson, GetSampleRequest.class);
            case VALIDATE_PIPELINE: return AwbUtil.parse(requestJson, ValidatePipelineRequest.class);
            case GET_TABLE_SAMPLE:
            {
                // For table samples the payload is the table id itself, not JSON, so it is stored
                // as is without parsing.
                GetTableSampleRequest sampleRequest = new GetTableSampleRequest();
                sampleRequest.setTableId(requestJson);
                return sampleRequest;
            }
            case GET_SQL: return AwbUtil.parse(requestJson, GetSQLImportRequest.class);

            default: throw new IllegalArgumentException("illegal request type.");
        }
    }

    /**
     * Covers the same request types as getRequestObject. GET_NODE_SQL shares GetSampleRequest
     * parsing there but gets its own PreviewSqlJobDriver here. The other node-level types and
     * VALIDATE_PIPELINE share InteractivePipelineJobDriver.
     */
    public static JobDriver getInteractiveJobDriver(RequestType requestType) {

        switch (requestType) {
            case VIEW_NODE_DATA:
            case GET_NODE_SCHEMA:
            case REFRESH_SAMPLE_DATA:
            case VALIDATE_PIPELINE: return new InteractivePipelineJobDriver();

            case GET_NODE_SQL: return new PreviewSqlJobDriver();
            case GET_TABLE_SAMPLE: return new TableSampleDriver();
            case GET_SQL: return new SQLImportJobDriver();

            default: throw new IllegalArgumentException("illegal request type.");
        }
    }

}
