/*
 * Clusters the query's rows into k groups with H2O k-means and assigns each row its cluster. No
 * rows are held back, so training and scoring use the same data.
 */
package io.milerix.awb.predictor.impl.h2o;

import hex.kmeans.KMeans;
import hex.kmeans.KMeansModel;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsKMeansClusteringNode;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.Job;

/**
 * H2O KMeans clustering predictor.
 */
public class H2OKMeansClusteringPredictor extends H2OBasePredictor<AnalyticsKMeansClusteringNode> {
    private static final Logger LOGGER = LoggerFactory.getLogger(H2OKMeansClusteringPredictor.class);
    public H2OKMeansClusteringPredictor(JobContext jobContext,
                                        String selectQuery, AnalyticsKMeansClusteringNode analyticsNode) {
        super(jobContext, selectQuery, analyticsNode);
    }

    @Override
    protected void splitData(Dataset<Row> sourceData) {
        // With no split, the test predictions cover every source row, and populateH2OFrame still
        // builds two separate frames from the same rows.
        trainingData  = sourceData;
        testData = sourceData;
    }

    @Override
    public void trainModel() {
        LOGGER.debug("Building k means model parameters");
        KMeansModel.KMeansParameters kMeansParameters =  new KMeansModel.KMeansParameters();
        kMeansParameters._k = analyticsNode.getK();
        kMeansParameters._max_iterations = analyticsNode.getMaxIterations();
        // The fixed seed makes the initial centers, and so the clusters, repeatable across runs.
        kMeansParameters._seed = DEFAULT_SEED;
        // Only feature columns are clustered on; every input column not named as a feature is
        // ignored.
        kMeansParameters._ignored_columns = getIgnoreFeatureColumns();
        kMeansParameters._train = h2OContext.asH2OFrame(trainingFrame).key();
        KMeans kMeans = new KMeans(kMeansParameters);
        Job<KMeansModel> kMeansModelJob = kMeans.trainModel();
        // get blocks until the clustering job finishes and returns the fitted model.
        trainedModel = kMeansModelJob.get();
    }
}
