/*
 * Trains an H2O distributed random forest classifier from the node's settings. It uses the
 * training frame, the H2O context and the ignored columns that the parent predictor holds, and
 * stores the finished model in the parent's `trainedModel`.
 */
package io.milerix.awb.predictor.impl.h2o;

import hex.tree.drf.DRF;
import hex.tree.drf.DRFModel;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsRandomForestClassificationNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.Job;

public class DRFPredictor extends H2OBasePredictor<AnalyticsRandomForestClassificationNode> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DRFPredictor.class);


    public DRFPredictor(JobContext context, String inputQuery, AnalyticsRandomForestClassificationNode analyticsNode) {
        super(context, inputQuery, analyticsNode);
    }


    /**
     * Train a random forest model with H2O DRF
     */
    @Override
    public void trainModel() {
        // Making the label categorical makes H2O treat the forest as classification. A numeric
        // label would otherwise give a regression forest.
        trainingFrame = trainingFrame.toCategoricalCol(analyticsNode.getLabel().getGivenName());

        LOGGER.debug("Constructing DRF parameters");
        DRFModel.DRFParameters drfParameters = new DRFModel.DRFParameters();

        drfParameters._max_depth = analyticsNode.getMaximumDepth();
        drfParameters._response_column = analyticsNode.getLabel().getGivenName();
        // Row sampling rate per tree, as a fraction from 0 to 1.
        drfParameters._sample_rate = analyticsNode.getSubsamplingRate();
        drfParameters._seed = DEFAULT_SEED;
        drfParameters._ntrees = analyticsNode.getNumberOfTrees();
        drfParameters._ignored_columns = getIgnoreFeatureColumns();
        // The Spark frame is converted to an H2O frame, and only its key goes into the parameters.
        drfParameters._train = h2OContext.asH2OFrame(trainingFrame).key();

        // Initialize binding function between DRF model and parameters

        DRF drf = new DRF(drfParameters);

        LOGGER.debug("Defining DRF model using parameters");

        // Apply model function for training data

        Job<DRFModel> drfModel = drf.trainModel();

        trainedModel = drfModel.get();
    }
}
