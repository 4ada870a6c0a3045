/*
 * Builds a JobContext for each kind of interactive request. Each variant loads properties from the
 * IW conf path and builds a JobConf from them. It marks the JobConf as an interactive job and
 * copies request fields onto it, then wraps it in a JobContext with a fresh random request id and
 * mode flags. Only the sample and table-sample variants call initExecutorConfigs.
 */
package io.milerix.awb.utils;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfBuilder;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.job.interactive.RequestType;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.metadata.pipeline.interactive.request.dto.GetSQLImportRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.GetSampleRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.GetTableSampleRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.ValidatePipelineRequest;

import java.util.Properties;

public class ResourceUtils {

  /**
   * Dispatches on the runtime class. A null request matches no instanceof test and gets
   * IllegalArgumentException. requestType is used only for GetSampleRequest.
   */
  public static JobContext createJobContext(
      Object request,
      RequestType requestType) {

    if (request instanceof GetSampleRequest) {
      return createJobContext((GetSampleRequest) request, requestType);
    } else if (request instanceof ValidatePipelineRequest) {
      return createJobContext((ValidatePipelineRequest) request);
    } else if (request instanceof GetSQLImportRequest) {
      return createJobContext((GetSQLImportRequest) request);
    } else if (request instanceof GetTableSampleRequest) {
      return createJobContext((GetTableSampleRequest) request);
    } else {
      throw new IllegalArgumentException("Illegal request type.");
    }
  }

  public static JobContext createJobContext(GetSampleRequest viewNodeReq, RequestType requestType) {
    // getPropertiesFromFile returns null when the read fails, and that null is passed on to the
    // builder.
    Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());

    Properties pipelineAdvanceConf = new Properties();
    // toMap treats a null list as empty, and a later duplicate name overwrites an earlier one.
    pipelineAdvanceConf.putAll(Util.toMap(viewNodeReq.getEntityConfigs()));

    //create JobConf
    JobConf jobConf = new JobConfBuilder()
        .withIWConf(iwConf)
        .withEntityAdvanceConf(pipelineAdvanceConf)
        .build();

    jobConf.setJobId(viewNodeReq.getJobId());
    jobConf.setAwbJobType(JobType.AWB_INTERACTIVE.getJobType());
    jobConf.setExecutionEngine(viewNodeReq.getBatchEngine());
    jobConf.setMlEngine(viewNodeReq.getMlEngine());
    jobConf.setPipelineModel(Util.convertObjectToJson(viewNodeReq.getPipelineSpec()));
    jobConf.setPipelineId(viewNodeReq.getPipelineId());
    jobConf.setPipelineParameters(Util.toMap(viewNodeReq.getPipelineParameters()));
    // Must follow setExecutionEngine and setAwbJobType because initExecutorConfigs reads both.
    // Since the type is interactive, the executor configs are rebuilt from YAML and UDF jar
    // statements are added.
    new ExecutionConfigHandler().initExecutorConfigs(jobConf);

    //create JobContext.
    JobContext jobContext = new JobContext(jobConf);
    jobContext.setRequestId(Util.generateAndGetRandomId());
    jobContext.setViewNodeId(viewNodeReq.getNodeId());
    jobContext.setRowLimit(viewNodeReq.getLimit());
    jobContext.setGetSampleRequest(viewNodeReq);
    // The three checks are separate ifs, but requestType holds one value, so at most one flag is
    // set. Any other type leaves all three false.
    if (requestType == RequestType.VIEW_NODE_DATA) {
      jobContext.setGetData(true);
    } if (requestType == RequestType.GET_NODE_SCHEMA) {
      jobContext.setSchemaMode(true);
    } if (requestType == RequestType.REFRESH_SAMPLE_DATA) {
      jobContext.setRefreshSampleData(true);
    }
    return jobContext;
  }

  /**
   * Unlike the sample variant, this sets no ML engine and does not initialise executor configs.
   * The context is flagged for both validation and DAG validation.
   */
  public static JobContext createJobContext(ValidatePipelineRequest validatePipelineRequest) {
    Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());
    Properties pipelineAdvanceConf = new Properties();
    pipelineAdvanceConf.putAll(Util.toMap(validatePipelineRequest.getEntityConfigs()));

    //create JobConf
    JobConf jobConf = new JobConfBuilder()
        .withIWConf(iwConf)
        .withEntityAdvanceConf(pipelineAdvanceConf)
        .build();

    jobConf.setJobId(validatePipelineRequest.getJobId());
    jobConf.setAwbJobType(JobType.AWB_INTERACTIVE.getJobType());
    jobConf.setExecutionEngine(validatePipelineRequest.getBatchEngine());
    jobConf.setPipelineModel(Util.convertObjectToJson(validatePipelineRequest.getPipelineSpec()));
    jobConf.setPipelineId(validatePipelineRequest.getPipelineId());
    jobConf.setPipelineParameters(Util.toMap(validatePipelineRequest.getPipelineParameters()));

    //create job context.
    JobContext jobContext = new JobContext(jobConf);
    jobContext.setRequestId(Util.generateAndGetRandomId());
    jobContext.setValidationMode(true);
    jobContext.setValidateDag(true);
    jobContext.setValidatePipelineRequest(validatePipelineRequest);
    return jobContext;
  }

  /**
   * Only the job type and pipeline id are set. No job id, engine or executor configs are set.
   */
  public static JobContext createJobContext(GetSQLImportRequest importRequest) {
    Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());

    JobConf jobConf = new JobConfBuilder()
        .withIWConf(iwConf)
        .build();

    jobConf.setAwbJobType(JobType.AWB_INTERACTIVE.getJobType());
    jobConf.setPipelineId(importRequest.getPipelineId());
    // The shared job conf may hold an earlier request's pipeline; this request carries none.
    jobConf.setPipelineModel(null);

    JobContext jobContext = new JobContext(jobConf);
    jobContext.setRequestId(Util.generateAndGetRandomId());
    jobContext.setValidationMode(true);
    jobContext.setSqlImportRequest(importRequest);
    return jobContext;
  }

  /**
   * Private, so it is reached only through the dispatcher.
   */
  private static JobContext createJobContext(GetTableSampleRequest tableSampleRequest) {
    Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());

    JobConf jobConf = new JobConfBuilder()
        .withIWConf(iwConf)
        .build();

    // The table-sample request supplies no job id, so a random one is generated.
    jobConf.setJobId(Util.generateAndGetRandomId());
    jobConf.setAwbJobType(JobType.AWB_INTERACTIVE.getJobType());
    // The engine is fixed to SPARK, so initExecutorConfigs takes the local UDF directory branch,
    // not HDFS.
    jobConf.setExecutionEngine(BatchEngine.SPARK.name());
    jobConf.setPipelineModel(null);
    new ExecutionConfigHandler().initExecutorConfigs(jobConf);

    JobContext jobContext = new JobContext(jobConf);
    jobContext.setRequestId(Util.generateAndGetRandomId());
    jobContext.setTableSampleMode(true);
    jobContext.setGetTableSampleRequest(tableSampleRequest);
    return jobContext;
  }
}
