/*
 * Builds and holds the per-job state shared across a pipeline run. The constructor reads
 * identifiers, the pipeline model, engines, user, token and parameters from a JobConf and derives
 * the node DAG and variables from them. After that, callers flip mode flags and attach request
 * objects through setters for interactive work such as validation, sampling or SQL import.
 * Variables are stored as suppliers so their values are read only when asked for, and an atomic
 * counter hands out unique column numbers.
 */
package io.milerix.awb.context;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.MachineLearningEngine;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.metadata.pipeline.interactive.request.dto.GetSQLImportRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.GetSampleRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.GetTableSampleRequest;
import io.milerix.metadata.pipeline.interactive.request.dto.ValidatePipelineRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class JobContext implements Context {

    private JobConf jobConf;
    private String jobId;
    private String pipelineId;
    private String pipelineName;
    private Pipeline pipelineModel;
    private BatchEngine batchEngine;
    private MachineLearningEngine mlEngine;
    private JobType jobType;
    private ExecutionHandler executionHandler;
    private boolean useDefaultLowWatermark = false;
    private boolean useGivenNamesInExpressions = false;
    private String jobUser;
    private String delegationToken;
    private AuditControlContext auditControlContext;
    /**
     * Keyed by variable name; each value is a supplier, so the string is produced only when a
     * caller invokes it.
     */
    private Map<String, Supplier<String>> variables;
    private String requestId;
    private boolean isValidationMode = false; // when set, the job type is reported as AWB_INTERACTIVE
    private boolean isSchemaMode = false;
    private boolean isRefreshSampleData = false;
    private boolean getData;
    private boolean validateDag;
    private String viewNodeId;
    private int rowLimit;
    private boolean isGetTableSampleMode = false;
    private Date jobStartTime;
    private Dag<PipelineNode> pipelineNodeDag;
    /**
     * Shared counter behind getUniqueColumnCount; it is created in the constructor and starts at
     * zero.
     */
    private AtomicInteger uniqueColumnCount;
    private Severity resolutionSeverity = Severity.LOW;
    private GetSQLImportRequest sqlImportRequest;
    private GetTableSampleRequest getTableSampleRequest;
    private GetSampleRequest getSampleRequest;
    private ValidatePipelineRequest validatePipelineRequest;

    public JobContext(JobConf jobConf) {
        // The start time is the moment of construction, captured before any parsing below.
        jobStartTime = new Date();
        this.jobConf = jobConf;
        this.jobId = jobConf.getJobId();
        this.pipelineId = jobConf.getPipelineId();
        this.pipelineName = jobConf.getPipelineName();
        // The DAG is derived only when a model was parsed, so with no model in the conf both the
        // model and the DAG stay null until setPipelineNodeDag is called.
        if (jobConf.getPipelineModel() != null) {
            this.pipelineModel = PipelineUtil.getPipelineModel(jobConf.getPipelineModel());
        }
        if (this.pipelineModel != null) {
            this.pipelineNodeDag = PipelineUtil.convertToDag(this.pipelineModel);
        }
        // Enum.valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException, so construction
        // fails rather than leaving jobType unset.
        this.jobType = JobType.valueOf(jobConf.getAwbJobType());
        // A missing execution engine leaves batchEngine null, unlike jobType, which is required.
        if (jobConf.getExecutionEngine() != null) {
            this.batchEngine = BatchEngine.valueOf(jobConf.getExecutionEngine());
        }
        if (jobConf.getMlEngine() != null) {
            this.mlEngine = getMlEngine(jobConf.getMlEngine());
        } else {
            // This call receives the context while it is only partly built: jobType, batchEngine
            // and the pipeline fields are already set, while variables, user, token and the audit
            // context are still null.
            this.mlEngine = PipelineUtil.getDefaultMLEngine(this);
        }
        // The map must exist before setVariables, which fills it through setVariable.
        this.variables = new HashMap<>();
        setVariables(jobConf);
        this.executionHandler = ExecutionHandler.getInstance();
        this.jobUser = jobConf.getJobUser();
        this.delegationToken = jobConf.getDelegationToken();
        this.uniqueColumnCount = new AtomicInteger();
        // A fresh audit context starts with null maps; its watermarks and checkpoints are filled
        // only by later load calls.
        this.auditControlContext = new AuditControlContext();
    }

    public JobConf getJobConf() {
        return jobConf;
    }

    public String getJobId() {
        return jobId;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public String getPipelineName() {
        return pipelineName;
    }

    public Pipeline getPipelineModel() {
        return pipelineModel;
    }

    /**
     * Validation mode overrides the stored type without changing it, so clearing the flag brings
     * back the type read from the conf.
     */
    public JobType getJobType() {
        if (isValidationMode) {
            return JobType.AWB_INTERACTIVE;
        }
        return jobType;
    }

    public BatchEngine getBatchEngine() {
        return batchEngine;
    }

    public MachineLearningEngine getMlEngine() {
        return mlEngine;
    }

    public ExecutionHandler getExecutionHandler() {
        return executionHandler;
    }

    public String getJobUser() {
        return jobUser;
    }

    public String getDelegationToken() {
        return delegationToken;
    }

    public boolean useDefaultLowWatermark() {
        return useDefaultLowWatermark;
    }

    public void useDefaultLowWatermark(boolean useDefaultLowWatermark) {
        this.useDefaultLowWatermark = useDefaultLowWatermark;
    }

    public boolean useGivenNamesInExpressions() {
        return useGivenNamesInExpressions;
    }

    public void useGivenNamesInExpressions(boolean useGivenNamesInExpressions) {
        this.useGivenNamesInExpressions = useGivenNamesInExpressions;
    }

    public AuditControlContext getAuditControlContext() {
        return auditControlContext;
    }

    public Date getJobStartTime() {
        return jobStartTime;
    }

    /**
     * A repeated key replaces the earlier supplier, so a later call overrides a pipeline parameter
     * of the same name.
     */
    public void setVariable(String key, Supplier<String> value) {
        variables.put(key, value);
    }

    /**
     * Returns the map's live key view, so keys added later show up in it.
     */
    public Set<String> getVariableKeys() {
        return variables.keySet();
    }

    public Supplier<String> getVariable(String key) {
        return variables.get(key);
    }

    /**
     * Returns null for a null name; a non-null name must match a MachineLearningEngine constant
     * exactly, or valueOf throws IllegalArgumentException.
     */
    private MachineLearningEngine getMlEngine(String mlEngine) {
        MachineLearningEngine engineRef = null;
        if (mlEngine != null) {
            engineRef = MachineLearningEngine.valueOf(mlEngine);
        }
        return engineRef;
    }


    public Dag<PipelineNode> getPipelineNodeDag() {
        return pipelineNodeDag;
    }

    public void setPipelineNodeDag(Dag<PipelineNode> pipelineNodeDag) {
        this.pipelineNodeDag = pipelineNodeDag;
    }

    /**
     * getAndIncrement returns the current value before adding one, so the first call yields 0, the
     * next 1, then 2. The atomic counter keeps the numbers distinct even across threads.
     */
    public int getUniqueColumnCount() {
        return uniqueColumnCount.getAndIncrement();
    }

    public Severity getResolutionSeverity() {
        return resolutionSeverity;
    }

    public void setResolutionSeverity(Severity resolutionSeverity) {
        this.resolutionSeverity = resolutionSeverity;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isValidationMode() {
        return isValidationMode;
    }

    public void setValidationMode(boolean validationMode) {
        isValidationMode = validationMode;
    }

    public boolean isSchemaMode() {
        return isSchemaMode;
    }

    public void setSchemaMode(boolean schemaMode) {
        isSchemaMode = schemaMode;
    }

    public boolean isRefreshSampleData() {
        return isRefreshSampleData;
    }

    public void setRefreshSampleData(boolean refreshSampleData) {
        isRefreshSampleData = refreshSampleData;
    }

    public boolean isGetData() {
        return getData;
    }

    public void setGetData(boolean getData) {
        this.getData = getData;
    }

    public String getViewNodeId() {
        return viewNodeId;
    }

    public void setViewNodeId(String viewNodeId) {
        this.viewNodeId = viewNodeId;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void setTableSampleMode(boolean getTableSampleMode) {
        this.isGetTableSampleMode = getTableSampleMode;
    }

    public boolean isTableSampleMode() {
        return isGetTableSampleMode;
    }

    /**
     * Only the stored conf is replaced; jobId, pipeline fields, engines, user, token and variables
     * keep the values derived from the constructor's conf.
     */
    public void setJobConf(JobConf jobConf) {
        this.jobConf = jobConf;
    }

    public GetSQLImportRequest getSqlImportRequest() {
        return sqlImportRequest;
    }

    public void setSqlImportRequest(GetSQLImportRequest sqlImportRequest) {
        this.sqlImportRequest = sqlImportRequest;
    }

    public GetTableSampleRequest getGetTableSampleRequest() {
        return getTableSampleRequest;
    }

    public void setGetTableSampleRequest(GetTableSampleRequest getTableSampleRequest) {
        this.getTableSampleRequest = getTableSampleRequest;
    }

    public GetSampleRequest getGetSampleRequest() {
        return getSampleRequest;
    }

    public void setGetSampleRequest(GetSampleRequest getSampleRequest) {
        this.getSampleRequest = getSampleRequest;
    }

    public ValidatePipelineRequest getValidatePipelineRequest() {
        return validatePipelineRequest;
    }

    public void setValidatePipelineRequest(ValidatePipelineRequest validatePipelineRequest) {
        this.validatePipelineRequest = validatePipelineRequest;
    }

    public boolean isValidateDag() {
        return validateDag;
    }

    public void setValidateDag(boolean validateDag) {
        this.validateDag = validateDag;
    }

    private void setVariables(JobConf jobConf) {
        // Each supplier reads pipelineParams when invoked, so it returns the value held in that
        // map at call time. Only keys present now become variables.
        if (jobConf.getPipelineParameters() != null) {
            Map<String, String> pipelineParams = jobConf.getPipelineParameters();
            jobConf.getPipelineParameters().keySet().forEach(key -> {
                setVariable(key, () -> pipelineParams.get(key));
            });
        }
    }
}
