/*
 * Task output that can predict, finish, and save a model by location and name.
 */
package io.milerix.awb.sdk.predictor;

import io.milerix.awb.sdk.executor.TaskOutput;

public interface Predictor extends TaskOutput {

    void predict();

    void finish();

    void saveModel(String modelLocation, String modelName);
}
