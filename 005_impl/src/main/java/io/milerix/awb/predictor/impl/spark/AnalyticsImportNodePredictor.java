/*
 * Loads a Spark PipelineModel saved earlier and uses it in place of training. The base flow then
 * applies the loaded model to every source row and saves the predictions. This createPipelineModel
 * never calls getPredictor or adds normalization stages, so no estimator is built.
 */
package io.milerix.awb.predictor.impl.spark;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsModelImportNode;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.utils.config.AwbPathUtil;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsImportNodePredictor extends SparkBasePredictor<AnalyticsModelImportNode> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsImportNodePredictor.class);

    public AnalyticsImportNodePredictor(JobContext jobContext,
                                        String selectQuery,
                                        AnalyticsModelImportNode node) {
        super(jobContext,
                selectQuery,
                node);
    }

    protected Estimator getPredictor() {
        // No estimator exists for an imported model; createPipelineModel below loads fitted stages
        // instead of calling this.
        throw new UnsupportedOperationException("Cannot create predictor for a saved model!");
    }

    protected void getDataSets(Dataset<Row> sourceData) {
        /* Use all data for import */
        trainingData = sourceData;
        // Nothing is fitted, so only testData matters: the loaded model transforms every selected
        // row.
        testData = sourceData;
    }

    protected PipelineModel createPipelineModel() {
        String modelPath = analyticsNode.getBasePath();
        // valueOf throws IllegalArgumentException if the upper-cased mode names no Env constant.
        ExecutionMode.Env executionEnv = ExecutionMode.Env.valueOf(jobContext.getJobConf().getExecutionMode().toUpperCase());
        // On Databricks the base path is used as given; in other modes AwbPathUtil adds the file
        // system prefix.
        modelPath =  (executionEnv == ExecutionMode.Env.DATABRICKS) ? modelPath : AwbPathUtil.addFSPrefixToPath(modelPath) ;
        LOGGER.info("Importing model from path {}", modelPath);
        return PipelineModel.load(modelPath);
    }

}
