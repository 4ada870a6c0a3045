package io.milerix.awb.extensions.api;

import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

/**
 * Interface to be implemented during the development of custom source that is intended to fetch data from
 * any proprietary data source.
 * @param <Output> Represents the return type of the method readFromSource().
 */
public interface CustomSource<Output> {

    /**
     * This method along with implemented class would be used as a custom source which would fetch data from any proprietary data source based on underlying implementation.
     * @return this should return a converted input data to a type as decided by the implementing class.
     * @throws ExtensionsProcessingException
     */
    Output readFromSource() throws ExtensionsProcessingException;
}
