package io.milerix.awb.extensions.api.spark;

import io.milerix.awb.extensions.api.CustomTransformation;
import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

import java.util.Map;

import org.apache.spark.sql.Dataset;

/**
 * This interface is extended from the CustomTransformation and can be implemented by the user to
 * write a custom transformer using the spark cluster.
 */
public interface SparkCustomTransformation extends CustomTransformation<Map<String, Dataset>, Dataset>, SparkProcessingContext {

    /**
     * {@inheritDoc}
     */
    @Override
    Dataset transform(Map<String, Dataset> inputData) throws ExtensionsProcessingException;
}
