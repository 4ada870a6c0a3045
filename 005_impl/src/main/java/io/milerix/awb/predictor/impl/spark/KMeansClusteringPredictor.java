/*
 * Builds a Spark k-means stage over the node's assembled feature vector, taking the cluster count
 * and the iteration cap from the node. Clustering has no label, so no label column is set, and
 * each row's cluster id lands in the node's prediction column.
 */
package io.milerix.awb.predictor.impl.spark;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsKMeansClusteringNode;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.clustering.KMeans;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class KMeansClusteringPredictor extends SparkBasePredictor<AnalyticsKMeansClusteringNode> {

    public KMeansClusteringPredictor(JobContext jobContext,
                                           String selectQuery,
                                           AnalyticsKMeansClusteringNode node) {
        super(jobContext,
                selectQuery,
                node);
    }

    protected void getDataSets(Dataset<Row> sourceData) {
        /* No test/train split in cluster algo. Use all data for training. */
        trainingData = sourceData;
        testData = sourceData;
    }

    @Override
    protected Estimator getPredictor() {
        // The fixed DEFAULT_SEED makes the initial centers, and so the clusters, repeatable for
        // the same input.
        return new KMeans()
                .setSeed(DEFAULT_SEED) // TODO: expose and set from configuration ?
                .setFeaturesCol(normalizations.vectorize(analyticsNode.getFeatures()))
                .setPredictionCol(analyticsNode.getPrediction().getGivenName())
                .setK(analyticsNode.getK())
                .setMaxIter(analyticsNode.getMaxIterations());
    }
}
