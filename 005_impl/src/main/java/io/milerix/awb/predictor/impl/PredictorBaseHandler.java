/*
 * Registry that maps each analytics node class to the constructor of the predictor that handles
 * it, and builds a predictor for a given node. The base constructor calls `setupPredictors`, which
 * runs before any subclass field initialisers. A subclass must therefore create `predictorMap`
 * inside that method and fill it with `put`. `getPredictor` looks the node up by its exact runtime
 * class and calls the stored constructor with the context, query and node.
 */
package io.milerix.awb.predictor.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.engine.MachineLearningEngine;
import io.milerix.awb.sdk.execution.api.PredictorHandler;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.awb.sdk.predictor.Predictor;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PredictorBaseHandler implements PredictorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PredictorBaseHandler.class);

    protected Map<Class, Constructor<? extends Predictor>> predictorMap;

    public PredictorBaseHandler() {
        setupPredictors();
    }

    protected abstract void setupPredictors();

    protected void put(Map<Class, Constructor<? extends Predictor>> map,
                    Class<? extends Predictor> predictor,
                    Class<? extends AnalyticsNode> model) {

        try {
            // The predictor needs a public constructor taking exactly `(JobContext, String,
            // model)`. Otherwise `getConstructor` throws NoSuchMethodException, which is rethrown
            // unchecked.
            Constructor<? extends Predictor> constructor = predictor.getConstructor(JobContext.class, String.class, model);
            Preconditions.checkNotNull(constructor,
                "Unable to get constructor for %s", predictor.getClass());

            // Keyed by node class, so registering the same node class twice keeps only the later
            // predictor.
            map.put(model, constructor);
        } catch (NoSuchMethodException e) {
            Throwables.propagate(e);
        }
    }

    public Predictor getPredictor(Context jobContext, String selectQuery, Vertex analyticsNode) {
        try {
            JobContext context = (JobContext) jobContext;
            AnalyticsNode node = (AnalyticsNode) analyticsNode;

            // Log the configured machine learning engine; the predictor is chosen by the node class
            MachineLearningEngine engine = context.getMlEngine();
            LOGGER.info("Using {} as machine learning engine", engine.name());

            // The lookup uses the exact runtime class, so a subclass of a registered node class
            // finds no entry and fails the null check.
            Constructor<? extends Predictor> constructor = predictorMap.get(node.getClass());
            Preconditions.checkNotNull(constructor, "Unable to get predictor for %s", node.getClass());
            return constructor.newInstance(context, selectQuery, node);
        } catch (Exception e) {
            // Cast failures, a missing mapping and constructor exceptions all arrive here. They
            // are logged only at debug level and then rethrown.
            LOGGER.debug("Exception: {}", Throwables.getStackTraceAsString(e));
            Throwables.propagate(e);
            throw new UnsupportedOperationException("Predictor Class not found!");
        }
    }
}
