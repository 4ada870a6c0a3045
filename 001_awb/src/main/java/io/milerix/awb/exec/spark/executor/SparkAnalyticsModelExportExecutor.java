package io.milerix.awb.exec.spark.executor;

import com.google.common.base.Preconditions;

import io.milerix.awb.Constants;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.task.AnalyticsModelExportTaskNode;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.AnalyticsModelExportNode;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.predictor.Predictor;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.utils.Util;

/**
 * Saves the model that the predictor of the analytics node's task trained to the export path and
 * records it in the metastore, where an import node finds it. Only a batch build exports; while
 * the job validates there is nothing to check.
 */
public class SparkAnalyticsModelExportExecutor implements TaskExecutor {

    @Override
    public void execute(Task task, TaskExecutorContext taskExecutorContext) {
        JobContext jobContext = (JobContext) taskExecutorContext.getContext();
        // Jobs of any other type return without exporting.
        if (jobContext.isValidationMode() || jobContext.getJobType() != JobType.AWB_BATCH) {
            return;
        }
        AnalyticsModelExportTaskNode exportTask = (AnalyticsModelExportTaskNode) task;
        AnalyticsModelExportNode exportNode = exportTask.getExportNode();
        Predictor predictor = (Predictor) taskExecutorContext.get(exportTask.getAnalyticsNodeId());
        // The analytics node's task must have run earlier with the same executor context.
        // Otherwise this throws IllegalStateException naming the node.
        Preconditions.checkState(predictor != null, "No model trained by node %s to export", exportTask.getAnalyticsNodeId());
        // Either "/models/m" or "/models/m/" as the path gives "/models/m/" followed by the file
        // name.
        predictor.saveModel(exportNode.getAnalyticsModelPath(), Util.addSeparatorIfNotExists(exportNode.getAnalyticsModelPath()) + Constants.DT_PMML_FILE_NAME);
        // The metastore is only updated after the model is saved.
        AwbMetastoreUtil.updateMetastore(jobContext, jobContext.getPipelineId(), exportNode);
    }
}
