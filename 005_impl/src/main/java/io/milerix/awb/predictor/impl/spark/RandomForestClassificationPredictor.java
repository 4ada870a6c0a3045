/*
 * Trains a Spark random forest classifier over the node's assembled features and label. The number
 * of trees, the maximum depth and the per-tree subsampling rate come from the node.
 */
package io.milerix.awb.predictor.impl.spark;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsRandomForestClassificationNode;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.classification.RandomForestClassifier;

public class RandomForestClassificationPredictor extends SparkBasePredictor<AnalyticsRandomForestClassificationNode> {

    public RandomForestClassificationPredictor(JobContext jobContext,
                                               String selectQuery,
                                               AnalyticsRandomForestClassificationNode node) {
        super(jobContext,
                selectQuery,
                node);
    }

    protected Estimator getPredictor() {
        // DEFAULT_SEED fixes the row sampling and feature choices, so retraining on the same split
        // gives the same forest.
        return new RandomForestClassifier()
                .setSeed(DEFAULT_SEED) // TODO: expose and set from configuration
                .setFeaturesCol(normalizations.vectorize(analyticsNode.getFeatures()))
                .setLabelCol(analyticsNode.getLabel().getGivenName())
                .setPredictionCol(analyticsNode.getPrediction().getGivenName())
                .setMaxDepth(analyticsNode.getMaximumDepth())
                .setNumTrees(analyticsNode.getNumberOfTrees())
                .setSubsamplingRate(analyticsNode.getSubsamplingRate());
    }
}
