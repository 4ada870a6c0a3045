package io.milerix.awb.exec.spark.executor;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.exec.spark.task.AnalyticsTaskNode;
import io.milerix.awb.exec.spark.translator.SqlTranslator;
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
        String query = analyticsTask.getSelectQuery();
        if (jobContext.isValidationMode()) {
            // Only builds the query, so Spark analyses it and computes no rows.
            DFSparkSession.getInstance(jobContext).query(query, analyticsTask.getParameters());
            return;
        }
        if (!analyticsTask.getParameters().isEmpty()) {
            // The predictors read the text of a query, so the rows of one that takes parameters
            // are named as a view for them.
            String view = SqlTranslator.viewName(String.format("analytics_input_%s_%s", jobContext.getPipelineId(), analyticsTask.getNode().getId()));
            DFSparkSession.getInstance(jobContext).query(query, analyticsTask.getParameters()).createOrReplaceTempView(view);
            query = "SELECT * FROM " + view;
        }
        Predictor predictor = jobContext.getExecutionHandler().getPredictorHandler(jobContext.getMlEngine())
                .getPredictor(jobContext, query, analyticsTask.getNode());
        predictor.predict();
        // Set only after predict returns, so a failed prediction leaves no predictor for an
        // export.
        taskExecutorContext.set(analyticsTask.getNode().getId(), predictor);
    }
}
