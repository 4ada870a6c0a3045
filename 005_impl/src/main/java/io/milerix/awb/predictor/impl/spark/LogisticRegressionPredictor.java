/*
 * Trains a Spark logistic regression classifier from the node's features and label, taking the
 * iteration cap and regularization from the node. Besides the prediction column, it writes raw
 * scores and class probabilities into two fixed column names that are recorded as temporary
 * columns.
 */
package io.milerix.awb.predictor.impl.spark;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsLogisticRegressionNode;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.classification.LogisticRegression;

public class LogisticRegressionPredictor extends SparkBasePredictor<AnalyticsLogisticRegressionNode> {

    private static final String RAW_PREDICTION_COLUMN_NAME = "ziw_raw_prediction";
    private static final String PROBABILITY_COLUMN_NAME = "ziw_probability";

    public LogisticRegressionPredictor(JobContext jobContext,
                                       String selectQuery,
                                       AnalyticsLogisticRegressionNode node) {
        super(jobContext,
                selectQuery,
                node);
    }

    protected Estimator getPredictor() {
        // These names go in before vectorize, so the feature column suffix shifts: with no
        // normalizations it becomes ziw_features_2, not ziw_features_0.
        normalizations.temporaryTransformations.add(RAW_PREDICTION_COLUMN_NAME);
        normalizations.temporaryTransformations.add(PROBABILITY_COLUMN_NAME);

        // In Spark, elasticNetParam mixes the penalty (0 is pure L2, 1 pure L1) and regParam
        // scales it; alpha feeds the first and lambda the second.
        return new LogisticRegression()
                .setFeaturesCol(normalizations.vectorize(analyticsNode.getFeatures()))
                .setLabelCol(analyticsNode.getLabel().getGivenName())
                .setPredictionCol(analyticsNode.getPrediction().getGivenName())
                .setRawPredictionCol(RAW_PREDICTION_COLUMN_NAME)
                .setProbabilityCol(PROBABILITY_COLUMN_NAME)
                .setMaxIter(analyticsNode.getMaxIterations())
                .setElasticNetParam(analyticsNode.getAlphaValue())
                .setRegParam(analyticsNode.getLambdaValue());
    }

}
