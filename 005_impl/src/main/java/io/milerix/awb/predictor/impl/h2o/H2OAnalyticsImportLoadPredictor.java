/*
 * Scores data with an already exported H2O MOJO model instead of training one. `trainModel` only
 * loads the model. On Databricks it reads it through a DBFS path, and elsewhere it first copies
 * the file from HDFS into the job's local temp directory. `splitData` uses the whole input for
 * both training and test data. `getPredictions` appends a nullable string prediction column and
 * maps every test row through `RddFunction`, which feeds the row to the model by column name.
 * `trainModel` and `splitData` must both run before `getPredictions`, because that method needs
 * the loaded model and `testData`.
 */
package io.milerix.awb.predictor.impl.h2o;

import com.google.common.base.Throwables;

import hex.ModelCategory;
import hex.genmodel.MojoModel;
import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.prediction.BinomialModelPrediction;
import hex.genmodel.easy.prediction.ClusteringModelPrediction;
import hex.genmodel.easy.prediction.MultinomialModelPrediction;
import hex.genmodel.easy.prediction.RegressionModelPrediction;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.HadoopFileSystem;
import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsModelImportNode;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;

import java.io.File;
import java.io.IOException;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.fvec.Frame;

public class H2OAnalyticsImportLoadPredictor extends H2OBasePredictor<AnalyticsModelImportNode> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsModelImportNode.class);

    private ModelCategory modelCategory;
    private EasyPredictModelWrapper model;

    public H2OAnalyticsImportLoadPredictor(JobContext context, String inputQuery, AnalyticsModelImportNode analyticsNode) {
        super(context, inputQuery, analyticsNode);
    }

    /**
     * Delegates unchanged to the parent normalisation.
     */
    @Override
    protected Frame applyNormalization(Frame inputFrame) {
        return super.applyNormalization(inputFrame);
    }

    /**
     *  Use all data as both training and test data.
     * @param sourceData
     */
    @Override
    protected void splitData(Dataset<Row> sourceData) {
        this.trainingData = sourceData;
        this.testData = sourceData;
    }

    @Override
    public Dataset<Row> getPredictions() {
        //Change schema of dataset

        StructField[] outputfields= new StructField[testData.schema().size()+1];

        // The input fields are copied in order and the prediction field goes last. A 3-field input
        // gives a 4-field output with the prediction at index 3.
        for (int i= 0; i< testData.schema().size(); i++) {
            outputfields[i]= testData.schema().fields()[i];
        }

        // The column is a string for every model type, so regression values and cluster numbers
        // are stored as text.
        outputfields[testData.schema().size()]= new StructField(analyticsNode.getPrediction().getGivenName(), DataTypes.StringType, true, Metadata.empty());

        ExpressionEncoder<Row> encoder= ExpressionEncoder.apply(new StructType(outputfields));

        //Append the predicted label to each row

        Dataset<Row> transformedData= testData.map(new RddFunction(this.model, testData.schema()), encoder);

        return transformedData;
    }


    /**
     * Import model from saved zip file
     */
    @Override
    public void trainModel() {
        // `getName` takes the last segment of the base path as the model file name.
        File file= new File(analyticsNode.getBasePath());
        // Create modelPath using base path and file name
        String modelPath = AwbPathUtil.getH2OModelPath(analyticsNode.getBasePath(), file.getName());
        ExecutionMode.Env executionEnv = AwbUtil.getExecutionEnvironment();

        if(executionEnv == ExecutionMode.Env.DATABRICKS) {
            modelPath = AwbPathUtil.convertLocalToDBFS(modelPath);
        }else{
            // The local copy sits under the job's temp directory at a path mirroring the HDFS one.
            String localPath = Util.combinePath(jobContext.getJobConf().getDTLocalTempDir(),
                    AwbPathUtil.convertHDFSToLocal(modelPath));

            IWFileSystem fs = FileSystemFactory.getFileSystem(FileSystemFactory.Scheme.HDFS);
            try {
                ((HadoopFileSystem) fs).copyToLocal(modelPath, localPath);
            } catch (IOException e) {
                LOGGER.info("Error while copying to temp local path");
                LOGGER.error("Error while copying form hdfs {} to local {}", modelPath, localPath);
                Throwables.propagate(e);
            }
            // From here on the model is loaded from the local copy.
            modelPath = localPath;

        }

        LOGGER.debug("Transformed zip file path {}", modelPath);

        LOGGER.debug("Fetching saved trained model");

        try{
            model = new EasyPredictModelWrapper(MojoModel.load(modelPath));

            // This field is set for the predictor, but `RddFunction` reads its own category from
            // the model.
            modelCategory = model.getModelCategory();
        }  catch (Exception e) {
            LOGGER.debug("Exception while importing the model");
            LOGGER.trace("Exception : {}", Throwables.getStackTraceAsString(e));
            Throwables.propagate(e);
        }
    }

    /**
     * Spark map function that scores one row and returns it with the predicted label appended as
     * the last value. The schema passed in must describe the rows it receives.
     */
    public static class RddFunction implements MapFunction<Row,Row> {

        private EasyPredictModelWrapper model;
        private ModelCategory modelCategory;
        private StructType schema;

        RddFunction(EasyPredictModelWrapper model, StructType fieldNames) {
            this.model = model;
            this.modelCategory = model.getModelCategory();
            this.schema=fieldNames;
        }

        @Override
        public Row call(Row row) throws Exception {

            // One slot more than the input, for the label.
            Object[] rowfields= new Object[row.size()+1];

            RowData rowData= new RowData();

            String label= "";

            // Convert rows into RowData for model to predict the labels correctly

            int i=0;
            // Values are read by position, so the schema must match the row layout. String fields
            // are passed as text, and every other type is parsed as a double, so 42 becomes 42.0.
            // A non-numeric value throws here. A null value is left out, so the model treats it as missing.
            for(StructField field: schema.fields()){
                // The index is still advanced on a skipped null, so the following fields stay
                // aligned with the row.
                if(row.isNullAt(i)) {
                    i++;
                    continue;
                }
                if(field.dataType()== DataTypes.StringType) {
                    rowData.put(field.name(), row.get(i).toString());
                } else{
                    rowData.put(field.name(), Double.parseDouble(row.get(i).toString()));
                }
                i++;
            }

            // Predict labels based on model type
            switch (modelCategory) {
                // Binomial and multinomial models give the predicted class label.
                case Binomial:
                    BinomialModelPrediction p = model.predictBinomial(rowData);
                    label= p.label;

                    break;
                case Regression:
                    RegressionModelPrediction regressionModelPrediction= model.predictRegression(rowData);

                    // A regression value of 3.5 is stored as "3.5".
                    label= Double.toString(regressionModelPrediction.value);
                    break;

                case Clustering:
                    ClusteringModelPrediction clusteringModelPrediction= model.predictClustering(rowData);

                    // The cluster number is stored as text, so cluster 2 becomes "2".
                    label= Integer.toString(clusteringModelPrediction.cluster);
                    break;

                case Multinomial:
                    MultinomialModelPrediction multinomialModelPrediction= model.predictMultinomial(rowData);

                    label= multinomialModelPrediction.label;
                    break;

                // Any other model category fails the task, and with it the Spark job.
                default: throw new UnsupportedOperationException("Unsupported model type detected while predicting");
            }

            // RowFactory needs an object array. Set the values and return the predicted row

            for (i=0; i<row.size(); i++) {
                // Input values are copied unchanged into the leading slots.
                rowfields[i]= row.get(i);
            }

            rowfields[row.size()]= label;

            return  RowFactory.create(rowfields);
        }
    }
}
