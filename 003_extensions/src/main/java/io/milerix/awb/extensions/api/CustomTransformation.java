package io.milerix.awb.extensions.api;

import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

/**
 * Interface to be implemented for developing custom transformers which takes in multiple input data and outputs
 * transformed data.
 * @param <Input> Can be a Collection of Datasets, which is the output of previous stages. Having a Collection allows
 *                the developer to do tasks like Joins on custom engines, if required.
 * @param <Output> Represents the Output of the method transform().
 */
public interface CustomTransformation<Input, Output> {

    /**
     * This method would be used to implement any transformation that may be required on the ingested data.
     * @param inputData Can be a Collection of Datasets, which is the output of previous stages. Having a Collection
     *                  allows the developer to do tasks like Joins on custom engines, if required.
     *                  The type of the Input must match the Output type of the previous transformer.
     * @return The output of this method is the transformed data which can be used to write to target or as an input to
     * the next transformer, if any.
     * @throws ExtensionsProcessingException
     */
    Output transform(Input inputData) throws ExtensionsProcessingException;
}
