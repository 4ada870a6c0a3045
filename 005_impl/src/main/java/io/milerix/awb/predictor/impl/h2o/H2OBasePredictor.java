/*
 * Runs one H2O training-and-scoring pass over rows selected by a Spark SQL query, and leaves the
 * algorithm-specific training to subclasses. predict drives the whole sequence: it runs the query,
 * splits the rows, turns both halves into H2O frames, asks the subclass to fill trainedModel,
 * scores the test frame, saves the result and frees the frames. The frames and the trained model
 * are instance state shared by these steps, so trainModel and getPredictions need populateH2OFrame
 * to have run first. writeModelToLocalFile writes the trained model as a MOJO, and saveModel
 * stages a local copy and then copies it to the distributed file system.
 */
package io.milerix.awb.predictor.impl.h2o;

import com.google.common.base.Throwables;

import hex.Model;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.pipeline.dto.AnalyticsNodeWithLabel;
import io.milerix.awb.predictor.impl.BaseMLPredictor;
import io.milerix.awb.utils.config.AwbPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.h2o.H2OContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.DKV;
import water.fvec.Frame;

/**
 * Base H2O predictor
 */
public abstract class H2OBasePredictor<T extends AnalyticsNode> extends BaseMLPredictor {
    private static final Logger LOGGER = LoggerFactory.getLogger(H2OBasePredictor.class);
    /**
     * Holds the node configuration, narrowed to the subclass's node type by an unchecked cast in
     * the constructor; it supplies split weights, features, label and the prediction column name.
     */
    protected T analyticsNode;

    protected H2OContext h2OContext;
    /**
     * Set by populateH2OFrame and cleared by removeFrames, so it is null outside a predict run.
     */
    protected Frame trainingFrame;
    protected Frame testFrame;
    /**
     * Filled by the subclass's trainModel; getPredictions, saveModel and writeModelToLocalFile all
     * read it.
     */
    protected Model trainedModel;

    public H2OBasePredictor(JobContext jobContext, String selectQuery, AnalyticsNode analyticsNode) {
        super(jobContext, selectQuery, analyticsNode);
        this.sparkSession = getSparkSession();
        // The H2O context comes from DFH2OSession for this job and is not created here; finish
        // only drops this reference to it.
        h2OContext = DFH2OSession.getInstance(jobContext).getH2OContext();
        this.analyticsNode = (T) analyticsNode;
    }

    protected Frame applyNormalization(Frame inputFrame) {
        // Any configured normalization, even a single one, aborts the run with
        // UnsupportedOperationException; with none, the frame is returned unchanged.
        if (this.analyticsNode.getNormalizations().size() >= 1) {
            throw  new UnsupportedOperationException("Normalization is not yet supported for H2O Machine learning engine");
        }
        return  inputFrame;
    }

    protected void splitData(Dataset<Row> sourceData) {
        // Spark normalizes the weights, so a split of {0.7, 0.3} gives roughly 70% training rows
        // and 30% test rows, and the fixed seed makes the split repeatable; at least two weights
        // are needed because index 1 is read.
        Dataset<Row>[] splits = sourceData
                .randomSplit(analyticsNode.getSplit(), DEFAULT_SEED);

        trainingData = splits[0];
        testData = splits[1];
    }

    @Override
    public void finish() {
        try {
            removeFrames();
            if (h2OContext != null) {
                // Only the reference is cleared and the context itself is not stopped;
                // Throwables.propagate rethrows any failure, wrapping checked exceptions in
                // RuntimeException.
                h2OContext = null;
            }
        } catch (Exception e) {
            LOGGER.debug("Exception while stopping h2o context");
            LOGGER.debug("Exception : {}", e.getStackTrace());
            Throwables.propagate(e);
        }
    }

    // The frames are needed only while predicting, so predict removes them from the H2O store
    // once the predictions are saved.
    private void removeFrames() {
        if (trainingFrame != null) {
            trainingFrame.remove();
            trainingFrame = null;
        }
        if (testFrame != null) {
            testFrame.remove();
            testFrame = null;
        }
    }

    protected void populateH2OFrame() {
        LOGGER.debug("Training Data schema is {}", trainingData.schema().treeString());
        // Each half is converted separately, so each becomes its own frame in the H2O store and
        // has to be removed later.
        trainingFrame = h2OContext.asH2OFrame(trainingData.toDF());
        testFrame = h2OContext.asH2OFrame(testData.toDF());
    }

    public abstract void trainModel();

    public Dataset<Row> getPredictions() {
        // The test frame passes the same normalization check, so scoring sees the same columns
        // that training saw.
        testFrame = applyNormalization(testFrame);
        Frame predictedFrame = null;
        try {
            predictedFrame = trainedModel.score(testFrame);
        }
        catch (Exception e) {
            LOGGER.debug("Excepction while scoring the data ");
            LOGGER.debug("Exception : {}", e.getStackTrace());
            Throwables.propagate(e);
        }
        Dataset outputDataFrame = h2OContext.asDataFrame(testFrame.add(predictedFrame), true);
        // The prediction columns now belong to testFrame; only the scored frame's own key is dropped.
        DKV.remove(predictedFrame._key);
        LOGGER.debug("Renaming prediction column with user given name");
        // Only the column named predict is renamed; any other score columns keep their H2O names.
        outputDataFrame = outputDataFrame.withColumnRenamed("predict",
                analyticsNode.getPrediction().getGivenName());
        return outputDataFrame;
    }

    @Override
    public void predict() {
        // The order matters: the split fills trainingData and testData, populateH2OFrame needs
        // both, trainModel needs trainingFrame, and scoring needs trainedModel.
        Dataset<Row> sourceData = sparkSession.sql(selectQuery);
        splitData(sourceData);
        populateH2OFrame();
        trainingFrame = applyNormalization(trainingFrame);
        // This conversion back to a Spark DataFrame only feeds the schema log line below.
        Dataset temp = h2OContext.asDataFrame(trainingFrame, true);
        LOGGER.debug("Schema after normalization {}", temp.schema().treeString());
        try {
            trainModel();
        } catch (Exception e) {
            LOGGER.debug("Exception while training model");
            LOGGER.debug("Exception : {}", e.getStackTrace());
            Throwables.propagate(e);
        }
        Dataset<Row> predictions = getPredictions();
        savePredictions(predictions);
        removeFrames();
    }

    /**
     * Builds the ignore list from every input entity whose given name matches no feature name,
     * compared case-insensitively, minus the label. For example, inputs A, b, C and Label with
     * features a and b give [C, Label], then [C] once the label is dropped. The label is removed
     * by exact, case-sensitive match, and only its first occurrence.
     */
    public  String[] getIgnoreFeatureColumns() {
        List<String> columnList = analyticsNode.getInputEntities().stream().map(i -> {
            return i.getGivenName();
        }).filter(column -> {
            return !analyticsNode.getFeatureByNames().stream().anyMatch(feature -> {
                return feature.toString().equalsIgnoreCase(column);
            });
        }).collect(Collectors.toList());

        if (analyticsNode instanceof AnalyticsNodeWithLabel) {
            columnList.remove(((AnalyticsNodeWithLabel)analyticsNode).getLabel().getGivenName());
        }
        String[] ignoreColumns = columnList.toArray(new String[columnList.size()]);
        LOGGER.debug("ML Algorithm Columns list which needs to be ignored : {}", columnList);
        return ignoreColumns;
    }

    public void saveModel(String modelExportPath, String pmmlFilePathName) {
        try {
            // The export path is mapped to a local form only to get the model's directory and file
            // name; the model is first written under this job's Spark staging directory with that
            // file name, then copied to modelPath.
            File file = new File(AwbPathUtil.convertHDFSToLocal(modelExportPath));
            String modelPath = AwbPathUtil.getH2OModelPath(file.getPath(), file.getName());
            LOGGER.info("Export model path : {}", modelPath);
            String localPath = new File(AwbPathUtil.getCurrentJobSparkStagingLocalPath(jobContext.getJobConf(), jobContext.getJobId()), new File(modelPath).getName()).getPath();
            saveModelToLocal(localPath, trainedModel);
            copyModeltoDFS(localPath, modelPath);
        } catch (Exception e) {
            LOGGER.debug("Exception while saving model and prediction to location {}", modelExportPath);
            LOGGER.trace("Exception : {}", Throwables.getStackTraceAsString(e));
            Throwables.propagate(e);
        }
    }

    @Override
    public void writeModelToLocalFile(FileOutputStream outputStream, Object model) {
        // Writes the MOJO of trainedModel whatever model argument is passed, so trainModel must
        // have run.
        this.trainedModel.getMojo().writeTo(outputStream);
    }

}
