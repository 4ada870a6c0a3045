/*
 * Logs each input dataset's schema, then takes the first dataset the map's value iterator yields
 * and returns it with every column renamed by appending "_transformed". initialiseContext keeps
 * the session and properties in fields, which transform does not read.
 */
package io.milerix.awb.extensions.sample;

import io.milerix.awb.extensions.api.spark.ProcessingContext;
import io.milerix.awb.extensions.api.spark.SparkCustomTransformation;
import io.milerix.awb.extensions.api.spark.UserProperties;
import io.milerix.awb.extensions.exceptions.ExtensionsProcessingException;

import java.util.Iterator;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkCustomTfmSample implements SparkCustomTransformation {

    SparkSession spark;
    UserProperties properties;
    private Logger LOGGER = LoggerFactory.getLogger(SparkCustomTfmSample.class);

    @Override
    public Dataset transform(Map<String, Dataset> inputData) throws ExtensionsProcessingException {
        inputData.values().forEach(dataset ->LOGGER.info("customtransform schema:"+dataset.schema()));
        Dataset check = null;
        // Which dataset is picked depends on the iteration order of the caller's map.
        Iterator iterator = inputData.values().iterator();
        if(iterator.hasNext()) {
            Dataset dataset = (Dataset) iterator.next();
            check = dataset;
        }
        Dataset dataSet = check;
        // The fields are read once, so each rename uses an original name; withColumnRenamed
        // returns a new Dataset, hence the reassignment, e.g. id, name become id_transformed,
        // name_transformed.
        StructField[] fields = dataSet.schema().fields();
        for(int i =0; i < fields.length; i++) {
            dataSet = dataSet.withColumnRenamed(fields[i].name(), fields[i].name() + "_transformed");
        }
        return dataSet;
    }

    @Override
    public void initialiseContext(SparkSession spark, UserProperties properties, ProcessingContext processingContext) {
        // The processing context argument is not kept.
        this.spark = spark;
        this.properties = properties;
    }

}
