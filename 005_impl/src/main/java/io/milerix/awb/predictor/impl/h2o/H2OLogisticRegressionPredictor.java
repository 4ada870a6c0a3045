/*
 * Fits a binary logistic regression with H2O's GLM on the training split. It predicts the node's
 * label from its feature columns using one fixed regularization setting.
 */
package io.milerix.awb.predictor.impl.h2o;

import hex.glm.GLM;
import hex.glm.GLMModel;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsLogisticRegressionNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.Job;

/**
 * H2O logistic regression predictor.
 */
public class H2OLogisticRegressionPredictor extends H2OBasePredictor<AnalyticsLogisticRegressionNode> {
    private static final Logger LOGGER = LoggerFactory.getLogger(H2OLogisticRegressionPredictor.class);
    public H2OLogisticRegressionPredictor(JobContext jobContext,
                                          String selectQuery, AnalyticsLogisticRegressionNode analyticsNode) {
        super(jobContext, selectQuery, analyticsNode);
    }

    @Override
    public void trainModel() {
        // GLM model constructing parameters.
        LOGGER.debug("Constructing Logistic regression model parameters");
        GLMModel.GLMParameters glmParameters = new GLMModel.GLMParameters();
        glmParameters._max_iterations = analyticsNode.getMaxIterations();
        // Single-element alpha and lambda arrays fix one elastic-net setting and run no search.
        // Alpha 0 gives pure L2 (ridge) and 1 gives pure L1 (lasso), while lambda sets the overall
        // penalty strength, so lambda 0 fits without regularization.
        glmParameters._alpha = new double[]{analyticsNode.getAlphaValue()};
        glmParameters._lambda = new double[]{analyticsNode.getLambdaValue()};
        // The binomial family is what makes this logistic regression, so the label must have
        // exactly two classes.
        glmParameters._family = GLMModel.GLMParameters.Family.binomial;
        glmParameters._response_column = analyticsNode.getLabel().getGivenName();
        glmParameters._ignored_columns = getIgnoreFeatureColumns();
        glmParameters._train = h2OContext.asH2OFrame(trainingFrame).key();
        GLM glm = new GLM(glmParameters);
        LOGGER.debug("Building training model");
        Job<GLMModel> glmModelJob = glm.trainModel();
        // get blocks until the GLM job finishes and returns the fitted model.
        trainedModel = glmModelJob.get();
    }
}
