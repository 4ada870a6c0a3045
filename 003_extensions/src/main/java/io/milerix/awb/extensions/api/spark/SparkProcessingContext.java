package io.milerix.awb.extensions.api.spark;

import org.apache.spark.sql.SparkSession;

/**
 * This interface can be implemented by the user to be able to access the user properties and processing context
 * provided by the pipeline.
 */
public interface SparkProcessingContext {
    /**
     * This method should be able to intialise the SparkSession, UserProperties and the execution engine context for use by the implementing class.
     * @param spark the spark session
     * @param properties the user defined properties
     * @param processingContext the execution engine context
     */
    void initialiseContext(SparkSession spark, UserProperties properties, ProcessingContext processingContext);
}
