/*
 * Registers the Spark ML predictors, pairing each predictor class with the pipeline node class it
 * handles: decision tree regression, logistic regression, k-means clustering, random forest
 * classification and model import.
 */
package io.milerix.awb.predictor.impl.spark;

import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.AnalyticsDecisionTreeNode;
import io.milerix.awb.pipeline.dto.AnalyticsKMeansClusteringNode;
import io.milerix.awb.pipeline.dto.AnalyticsLogisticRegressionNode;
import io.milerix.awb.pipeline.dto.AnalyticsModelImportNode;
import io.milerix.awb.pipeline.dto.AnalyticsRandomForestClassificationNode;
import io.milerix.awb.predictor.impl.PredictorBaseHandler;

public class SparkMLPredictorHandler extends PredictorBaseHandler {

    /**
     * The null check runs under the lock, so concurrent first calls build the map once and later
     * calls keep the existing map.
     */
    @Override
    protected synchronized void setupPredictors() {

        if (predictorMap == null) {
            predictorMap = Maps.newHashMap();
            put(predictorMap, DecisionTreeRegressionPredictor.class, AnalyticsDecisionTreeNode.class);
            put(predictorMap, LogisticRegressionPredictor.class, AnalyticsLogisticRegressionNode.class);
            put(predictorMap, KMeansClusteringPredictor.class, AnalyticsKMeansClusteringNode.class);
            put(predictorMap, RandomForestClassificationPredictor.class, AnalyticsRandomForestClassificationNode.class);
            put(predictorMap, AnalyticsImportNodePredictor.class, AnalyticsModelImportNode.class);
        }

    }
}
