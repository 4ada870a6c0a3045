/*
 * Runs the shared Spark ML flow for every predictor here. predict opens the session, runs the
 * select query and lets the subclass split rows into training and test data. It then fits the
 * normalization stages followed by the subclass's estimator and passes the transformed test data
 * to savePredictions. saveModel writes that fitted model, plus an optional PMML copy, so it needs
 * a successful predict first. Fitting and prediction failures are recorded on the node and
 * rethrown as a PipelineExecutionException.
 */
package io.milerix.awb.predictor.impl.spark;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.pipeline.dto.AnalyticsNodeWithLabel;
import io.milerix.awb.pipeline.dto.Normalization;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.predictor.impl.BaseMLPredictor;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.utils.config.AwbPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.transform.stream.StreamResult;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.dmg.pmml.PMML;
import org.jpmml.model.JAXBUtil;
import org.jpmml.sparkml.PMMLBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SparkBasePredictor<T extends AnalyticsNode<?>> extends BaseMLPredictor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SparkBasePredictor.class);
    protected T analyticsNode;
    /**
     * Per-instance builder whose stage list becomes the pipeline; stages accumulate here in call
     * order.
     */
    protected SparkNormalization normalizations = new SparkNormalization();

    /**
     * Set by predict; applySavedModel and saveModel read it, so both need predict to have
     * succeeded.
     */
    private PipelineModel sparkPipelineModel;

    public SparkBasePredictor(JobContext jobContext,
                              String selectQuery,
                              AnalyticsNode analyticsNode) {
        super(jobContext,
                selectQuery,
                analyticsNode);
        // The cast to T is unchecked under erasure, so a node of the wrong class is not caught
        // here but at its first type-specific use.
        this.analyticsNode = (T)analyticsNode;
    }

    /**
     * Most subclasses build the estimator after calling vectorize, which appends a feature
     * assembler to the shared stage list.
     */
    protected abstract Estimator getPredictor();

    protected PipelineModel createPipelineModel() {
        // Normalizations go in first, so their stages and assemblers precede the estimator's own
        // feature assembler.
        for (Normalization n : analyticsNode.getNormalizations()) {
            normalizations.add(n);
        }

        Estimator predictor = getPredictor();
        // This is the builder's own list, so the estimator lands after every registered stage. For
        // a decision tree with one MinMaxScaler the list is [assembler ziw_features_0, scaler,
        // assembler ziw_features_1, estimator].
        List<PipelineStage> pipelineStages = normalizations.transformations;
        pipelineStages.add(predictor);
        Pipeline mlPipeline = new Pipeline().setStages(pipelineStages.toArray(new PipelineStage[pipelineStages.size()]));
        LOGGER.info("Starting training");
        // Only trainingData is fitted; applySavedModel later transforms testData.
        PipelineModel pipelineModel = mlPipeline.fit(trainingData);
        LOGGER.info("Training completed");
        return pipelineModel;
    }

    protected void getDataSets(Dataset<Row> sourceData) {
        // randomSplit normalizes the weights, so {0.8, 0.2} and {4, 1} split alike. The first part
        // trains and the second tests, so at least two weights are needed.
        Dataset<Row>[] splits = sourceData.randomSplit(analyticsNode.getSplit(),
                DEFAULT_SEED); // TODO: expose and set from configuration ?
        trainingData = splits[0];
        testData = splits[1];
    }

    private void splitData() {
        sparkSession.sparkContext().setJobDescription("split training data");

        LOGGER.info("Training Split is {}", analyticsNode.getSplit());

        // sparkSession must already be set; predict assigns it before calling this.
        final Dataset<Row> sourceData = sparkSession.sql(selectQuery);

        getDataSets(sourceData);

        // The cast runs after the split and rewrites only the training rows; it needs both a
        // labelled node and the job setting enabled.
        if (analyticsNode instanceof AnalyticsNodeWithLabel && JobConf.getInstance().mlPredictionLabelAutoCastEnabled()) {
            AnalyticsNodeWithLabel nodeWithLabel = ((AnalyticsNodeWithLabel)analyticsNode);
            String label = nodeWithLabel.getLabel().getGivenName();
            String dstType = JobConf.getInstance().mlPredictionLabelCastType();
            // Columns keep their order and only the label becomes a cast: [id, price] with label
            // price and type double gives [id, CAST (price as double)].
            String[] columns = Stream.of(trainingData.columns())
                    .map(column -> column.equals(label) ? String.format("CAST (%s as %s)", column, dstType) : column)
                    .toArray(String[]::new);

            trainingData = trainingData.selectExpr(columns);
        }

    }

    public void predict() {

        sparkSession = getSparkSession();
        sparkSession.sparkContext().setJobDescription("prediction");

        splitData();

        try {
            // For an imported model this loads rather than fits; any exception stops predict
            // before anything is applied.
            sparkPipelineModel = createPipelineModel();

        } catch (Exception e) {

            String message = Throwables.getStackTraceAsString(e);

            LOGGER.error("Exception while training: {}", e.getMessage());
            LOGGER.trace("Exception: {}", message);

            LOGGER.trace("Exception: {}", message);

            /* Travel down the exception list to find the deepest non-null, non-abort message.*/
            List<Throwable> causalChain = Throwables.getCausalChain(e);
            // For example, chain [SparkException "Job aborted", IllegalArgumentException "col x
            // missing"] yields "col x missing"; if no message qualifies, the full stack trace
            // stays.
            for (int i = causalChain.size()-1; i >= 0; i--) {
                String m = causalChain.get(i).getMessage();
                if (m != null && !m.toLowerCase().contains("abort")) {
                    message = m;
                    break;
                }
            }

            // The error is stored on the node before rethrowing, and the exception carries that
            // node.
            analyticsNode.getErrors().addError(Code.UNKNOWN_ERROR, Severity.HIGH, message);
            Throwables.propagate(new PipelineExecutionException(Sets.newHashSet(new PipelineNode[]{analyticsNode})));
            return;
        }

        // Reached only after fitting succeeded, so sparkPipelineModel is set.
        applySavedModel();

    }

    private void applySavedModel() {
        sparkSession.sparkContext().setJobDescription("apply saved model");
        /* This step makes prediction/transformation. */
        try {
            // Spark evaluates lazily, so most execution failures surface inside savePredictions
            // and reach the same handler.
            Dataset<Row> predictions = sparkPipelineModel.transform(testData);
            savePredictions(predictions);
        } catch (Exception e) {

            String message = Throwables.getStackTraceAsString(e);

            LOGGER.error("Exception while predicting: {}", e.getMessage());
            LOGGER.trace("Exception: {}", message);

            /* Travel down the exception list to find the deepest non-null, non-abort message.*/
            List<Throwable> causalChain = Throwables.getCausalChain(e);
            // This is the same cause-chain search as in predict.
            for (int i = causalChain.size()-1; i >= 0; i--) {
                String m = causalChain.get(i).getMessage();
                if (m != null && !m.toLowerCase().contains("abort")) {
                    message = m;
                    break;
                }
            }

            analyticsNode.getErrors().addError(Code.UNKNOWN_ERROR, Severity.HIGH, message);
            Throwables.propagate(new PipelineExecutionException(Sets.newHashSet(new PipelineNode[]{analyticsNode})));
        }
    }

    public void saveModel(String modelExportPath, String pmmlFileName) {
        sparkSession.sparkContext().setJobDescription("save model");
        LOGGER.info("Saving Model to Path {}", modelExportPath);
		try {
			LOGGER.info("save model export path is {}", modelExportPath);
			ExecutionMode.Env executionEnv = ExecutionMode.Env.valueOf(jobContext.getJobConf().getExecutionMode().toUpperCase());
            // Databricks paths are used as given; other modes get the file system prefix first.
            modelExportPath =  (executionEnv == ExecutionMode.Env.DATABRICKS) ? modelExportPath : AwbPathUtil.addFSPrefixToPath(modelExportPath) ;
            LOGGER.info("Model export Path After adding prefix {}", AwbPathUtil.addFSPrefixToPath(modelExportPath));
			// overwrite replaces a model already stored at the path instead of failing.
			sparkPipelineModel.write().overwrite().save(modelExportPath);
			if(pmmlFileName != null) {
				// predictionSchema is inherited and is the schema given to the PMML conversion.
				saveModelToPmml(pmmlFileName, predictionSchema, sparkPipelineModel);
			}
		} catch (IOException e) {
			// Only IOException is handled here; it is logged and rethrown unchecked.
			LOGGER.error("Exception while saving model: {}", e.getMessage());
			LOGGER.trace("Exception: {}", Throwables.getStackTraceAsString(e));
			Throwables.propagate(e);
		}
    }

	private void saveModelToPmml(String pmmlExportPath, StructType schema, PipelineModel sparkPipelineModel) {
        // Copies the schema for JPMML. Decimal and float fields become double, so
        // DecimalType(10,2) and FloatType both map to DoubleType. Every field is marked
        // non-nullable and keeps its metadata.
        StructType jpmmlCompatibleSchema = new StructType();

        for (StructField field : schema.fields()) {
            if (field.dataType().toString().toLowerCase().contains("decimal")
                    || field.dataType().toString().toLowerCase().contains("float")) {
                LOGGER.debug("filed datatype {} is not supported in pmml converting it into double type", field.dataType().typeName());
                jpmmlCompatibleSchema = jpmmlCompatibleSchema.add(field.name(), DataTypes.DoubleType, false, field.metadata());
            } else {
                jpmmlCompatibleSchema = jpmmlCompatibleSchema.add(field.name(), field.dataType(), false, field.metadata());
            }

        }

        PMML pmml = new PMMLBuilder(jpmmlCompatibleSchema, sparkPipelineModel).build();
        String localPath;

        try {
            LOGGER.info("Export model path : {}", pmmlExportPath);
            // The PMML is written into this job's local Spark staging directory under the export
            // file name, so /models/churn.pmml becomes <staging>/churn.pmml. That local path and
            // the export path then go to copyModeltoDFS.
            localPath = new File(AwbPathUtil.getCurrentJobSparkStagingLocalPath(jobContext.getJobConf(), jobContext.getJobId()), new File(pmmlExportPath).getName()).getPath();
            LOGGER.info("Local export path : {}", localPath);
            saveModelToLocal(localPath, pmml);
            copyModeltoDFS(localPath, pmmlExportPath);
        } catch (Exception e) {
            LOGGER.error("Error while saving pmml model");
            e.printStackTrace();
            Throwables.propagate(e);
        }

	}

    /**
     * Serializes the PMML with JAXB; model must be a PMML instance, and any failure, including the
     * cast, is rethrown unchecked.
     */
    @Override
    public void writeModelToLocalFile(FileOutputStream fileOutputStream, Object model) {
        try {
            JAXBUtil.marshalPMML((PMML)model, new StreamResult(fileOutputStream));
        } catch (Exception e) {
            LOGGER.error("Error while writing model as pmml");
            e.printStackTrace();
            Throwables.propagate(e);
        }
    }

}
