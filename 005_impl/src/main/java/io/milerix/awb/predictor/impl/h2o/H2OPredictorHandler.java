/*
 * Registers which H2O predictor class serves each kind of analytics node, pairing every predictor
 * with the node type it accepts.
 */
package io.milerix.awb.predictor.impl.h2o;

import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.AnalyticsDecisionTreeNode;
import io.milerix.awb.pipeline.dto.AnalyticsKMeansClusteringNode;
import io.milerix.awb.pipeline.dto.AnalyticsLogisticRegressionNode;
import io.milerix.awb.pipeline.dto.AnalyticsModelImportNode;
import io.milerix.awb.pipeline.dto.AnalyticsRandomForestClassificationNode;
import io.milerix.awb.predictor.impl.PredictorBaseHandler;

public class H2OPredictorHandler extends PredictorBaseHandler {
    @Override
    protected void setupPredictors() {
        // The map is built only on the first call; later calls find it non-null and leave it
        // unchanged.
        if (predictorMap == null) {

            predictorMap = Maps.newHashMap();

            // Random-forest classification nodes go to DRFPredictor, while decision-tree nodes go
            // to H2ODecisionTreePredictor.
            put(predictorMap, DRFPredictor.class, AnalyticsRandomForestClassificationNode.class);
            put(predictorMap, H2ODecisionTreePredictor.class, AnalyticsDecisionTreeNode.class);
            put(predictorMap, H2OLogisticRegressionPredictor.class, AnalyticsLogisticRegressionNode.class);
            put(predictorMap, H2OKMeansClusteringPredictor.class, AnalyticsKMeansClusteringNode.class);
            put(predictorMap, H2OAnalyticsImportLoadPredictor.class, AnalyticsModelImportNode.class);
        }
    }
}
