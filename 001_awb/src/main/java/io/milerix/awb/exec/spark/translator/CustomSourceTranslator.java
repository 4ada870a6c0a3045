/*
 * Supplies a custom source node's rows. When the query runs, the base class calls getRows, which
 * loads and sets up the node's extension as a SparkCustomSource and returns what it reads.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.extensions.api.spark.SparkCustomSource;
import io.milerix.awb.pipeline.dto.CustomSourceNode;
import io.milerix.awb.translator.TranslatorContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * The rows its SparkCustomSource reads.
 */
public class CustomSourceTranslator extends CustomNodeTranslator<CustomSourceNode> {

    public CustomSourceTranslator(CustomSourceNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected Dataset<Row> getRows(SparkSession spark) throws Exception {
        // Class.cast throws a ClassCastException if the configured class is not a
        // SparkCustomSource.
        return getExtension(node, jobContext, spark, SparkCustomSource.class).readFromSource();
    }
}
