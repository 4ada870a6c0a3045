/*
 * Sample Spark custom target: initialiseContext stores the session and user properties, and
 * writeToTarget logs a message, then prints the given dataset's rows to standard output.
 */
package io.milerix.awb.extensions.sample;

import io.milerix.awb.extensions.api.spark.ProcessingContext;
import io.milerix.awb.extensions.api.spark.SparkCustomTarget;
import io.milerix.awb.extensions.api.spark.UserProperties;
import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a Sample Spark Custom Target Plugin
 */
public class SparkCustomTargetSample implements SparkCustomTarget {
    SparkSession spark;
    UserProperties properties;
    private Logger LOGGER = LoggerFactory.getLogger(SparkCustomTargetSample.class);

    @Override
    public void writeToTarget(Dataset ds) throws ExtensionsProcessingException {
        LOGGER.info("Writing to target");
        // show prints the first 20 rows with long values truncated, and as an action it triggers
        // evaluation of the dataset.
        ds.show();
    }

    @Override
    public void initialiseContext(SparkSession sparkSession, UserProperties userProperties, ProcessingContext processingContext) {
        spark = sparkSession;
        properties = userProperties;
    }
}
