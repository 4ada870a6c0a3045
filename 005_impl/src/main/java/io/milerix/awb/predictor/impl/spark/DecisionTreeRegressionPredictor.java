/*
 * Trains a Spark decision tree regressor. The node's features are assembled into one vector column
 * and the label column is the target. The predicted value goes to the node's prediction column,
 * while the base class supplies the random train/test split and the pipeline run.
 */
package io.milerix.awb.predictor.impl.spark;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsDecisionTreeNode;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.regression.DecisionTreeRegressor;

public class DecisionTreeRegressionPredictor extends SparkBasePredictor<AnalyticsDecisionTreeNode> {

    public DecisionTreeRegressionPredictor(JobContext jobContext,
                                           String selectQuery,
                                           AnalyticsDecisionTreeNode node) {
        super(jobContext,
                selectQuery,
                node);
    }

    protected Estimator getPredictor() {
        // vectorize appends its assembler to the shared stage list before this estimator is added,
        // so the assembler runs first.
        return new DecisionTreeRegressor()
                .setMaxDepth(30) // TODO: expose and set from configuration
                .setFeaturesCol(normalizations.vectorize(analyticsNode.getFeatures()))
                .setLabelCol(analyticsNode.getLabel().getGivenName())
                .setPredictionCol(analyticsNode.getPrediction().getGivenName());
    }
}
