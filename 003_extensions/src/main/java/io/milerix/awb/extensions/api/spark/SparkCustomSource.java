package io.milerix.awb.extensions.api.spark;

import io.milerix.awb.extensions.api.CustomSource;
import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

import org.apache.spark.sql.Dataset;

/**
 * This interface is extended from the CustomSource and can be implemented by the user to
 * write a custom source using the spark cluster.
 */
public interface SparkCustomSource extends CustomSource<Dataset>, SparkProcessingContext {

    /**
     * {@inheritDoc}
     */
    @Override
    Dataset readFromSource() throws ExtensionsProcessingException;

}
