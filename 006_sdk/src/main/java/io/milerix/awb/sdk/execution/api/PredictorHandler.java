/*
 * Supplies a Predictor for a named vertex; ExecutionHandler creates one implementation per machine
 * learning engine.
 */
package io.milerix.awb.sdk.execution.api;

import io.milerix.awb.sdk.context.Context;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.awb.sdk.predictor.Predictor;

public interface PredictorHandler {

    Predictor getPredictor(Context context, String name, Vertex vertex);

}
