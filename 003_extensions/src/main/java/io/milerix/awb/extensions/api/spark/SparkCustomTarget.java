package io.milerix.awb.extensions.api.spark;

import io.milerix.awb.extensions.api.CustomTarget;
import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

import org.apache.spark.sql.Dataset;

/**
 * This interface is extended from the CustomTarget and can be implemented by the user to
 * write a custom target writer using the spark cluster.
 */
public interface SparkCustomTarget extends CustomTarget<Dataset>, SparkProcessingContext {

    /**
     * {@inheritDoc}
     */
    @Override
    void writeToTarget(Dataset inputData) throws ExtensionsProcessingException;
}
