package io.milerix.awb.extensions.api;

import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

/**
 * Interface to be implemented for developing custom target writers which receive the output of the processing stages.
 * @param <Input> Represents the Input for the method writeToTarget().
 */
public interface CustomTarget<Input> {

    /**
     * This method along with implemented class would be used to write the input data to any
     * proprietary target based on the underlying implementation.
     * @param inputData Must map to the return type of the read method from custom source, if the custom source is used as
     *                  a plugin during development.
     * @throws ExtensionsProcessingException
     */
    void writeToTarget(Input inputData) throws ExtensionsProcessingException;
}
