package io.milerix.awb.exec.spark.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.task.AnalyticsTaskNode;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.predictor.Predictor;
import io.milerix.awb.sdk.task.Task;

/**
 * Trains (or loads) the model of an analytics node with the predictor of the job's ML engine and
 * writes the predictions to the node's table; the predictor is then the task's output under the
 * node's id, where an export of the model finds it. While the job validates, Spark only analyses
 * the query.
 */
public class SparkAnalyticsExecutor implements TaskExecutor {

    @Override
    public void execute(Task task, TaskExecutorContext taskExecutorContext) {
        JobContext jobContext = (JobContext) taskExecutorContext.getContext();
        AnalyticsTaskNode analyticsTask = (AnalyticsTaskNode) task;
        if (jobContext.isValidationMode()) {
            DFSparkSession.getInstance(jobContext).query(analyticsTask.getSelectQuery());
            return;
        }
        Predictor predictor = jobContext.getExecutionHandler().getPredictorHandler(jobContext.getMlEngine())
                .getPredictor(jobContext, analyticsTask.getSelectQuery(), analyticsTask.getNode());
        predictor.predict();
        taskExecutorContext.set(analyticsTask.getNode().getId(), predictor);
    }
}
