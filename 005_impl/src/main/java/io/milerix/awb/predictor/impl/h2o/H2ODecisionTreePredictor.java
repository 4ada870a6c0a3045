/*
 * Trains a single decision tree by running H2O's distributed random forest with one tree, full-row
 * sampling and every feature tried at each split. It predicts the node's label column from its
 * feature columns.
 */
package io.milerix.awb.predictor.impl.h2o;

import hex.tree.drf.DRF;
import hex.tree.drf.DRFModel;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsDecisionTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.Job;

/**
 * H2O decison tree predictor.
 */
public class H2ODecisionTreePredictor extends H2OBasePredictor<AnalyticsDecisionTreeNode> {
    private static final Logger LOGGER = LoggerFactory.getLogger(H2ODecisionTreePredictor.class);

    public H2ODecisionTreePredictor(JobContext jobContext,
                                    String selectQuery,
                                    AnalyticsDecisionTreeNode analyticsDecisionTreeNode) {
        super(jobContext, selectQuery, analyticsDecisionTreeNode);
    }

    @Override
    public void trainModel() {
        LOGGER.debug("Constructing DRF parameters");
        DRFModel.DRFParameters drfParameters = new DRFModel.DRFParameters();
        // Depth is capped at 30 levels whatever the node settings are.
        drfParameters._max_depth = 30;
        drfParameters._response_column = analyticsNode.getLabel().getGivenName();
        // A sampling rate of 1.0 with one tree means every training row feeds the tree, so no
        // bagging takes place.
        drfParameters._sample_rate = 1.0;
        drfParameters._seed = DEFAULT_SEED;
        drfParameters._ntrees = 1;
        // Consider every feature at each split
        drfParameters._mtries = analyticsNode.getFeatures().size();
        // Input columns that are not features, and are not the label, are hidden from the learner.
        drfParameters._ignored_columns = getIgnoreFeatureColumns();
        drfParameters._train = h2OContext.asH2OFrame(trainingFrame).key();
        DRF drf = new DRF(drfParameters);
        LOGGER.debug("Defining DRF model using parameters");
        // trainModel starts an H2O job; get blocks until training finishes and returns the model.
        Job<DRFModel> tempModel = drf.trainModel();
        trainedModel = tempModel.get();
    }
}
