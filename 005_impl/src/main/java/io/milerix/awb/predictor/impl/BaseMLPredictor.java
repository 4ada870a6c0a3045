/*
 * Base class for predictors that train or load a model for an analytics node and write its
 * predictions back as a Spark table. It holds the job context, the input query and the node, and
 * leaves `predict` and the model serialisation to subclasses. `savePredictions` keeps the full
 * prediction schema, narrows the data to the node's output columns, and recreates the node's table
 * at its storage location. On the Spark batch engine it also caches the result. `saveModelToLocal`
 * recreates a local file and passes its stream to the subclass writer, and `copyModeltoDFS` then
 * moves that file to DBFS on Databricks, or to HDFS elsewhere.
 */
package io.milerix.awb.predictor.impl;

import com.google.common.base.Throwables;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.executor.DataFrameCache;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.pipeline.dto.AnalyticsNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.predictor.Predictor;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.stream.Stream;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMLPredictor<T extends AnalyticsNode> implements Predictor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseMLPredictor.class);

    protected T analyticsNode;
    protected final JobContext jobContext;
    protected String selectQuery;
    protected SparkSession sparkSession;
    protected Dataset<Row> trainingData;
    protected Dataset<Row> testData;
    protected StructType predictionSchema;
    /**
     * Fixed seed that subclasses pass to their training parameters, as DRFPredictor does, so each
     * run is seeded the same way.
     */
    public static final long DEFAULT_SEED = 12345L;

    public BaseMLPredictor(JobContext jobContext, String inputQuery, T analyticsNode) {
        this.jobContext = jobContext;
        this.selectQuery = inputQuery;
        this.analyticsNode = analyticsNode;
    }

    public abstract void predict();

    /**
     * Only this predictor's reference is cleared; no stop call is made on the session itself.
     */
    public void finish() {
        if(this.sparkSession != null) {
            this.sparkSession = null;
        }
    }

    /**
     * Returns the job's session without storing it, so a subclass must assign `sparkSession`
     * itself before calling `savePredictions`.
     */
    protected SparkSession getSparkSession() {
        LOGGER.info("Starting Spark Session from MLPredictor JobId={}", jobContext.getJobId());

        return DFSparkSession.getInstance(jobContext).getSpark();
    }

    /**
     * Store the full schema of the predictions, select the output columns
     * and save the result to the table of the Analytics Node.
     *
     * @param predictions
     */
    protected void savePredictions(Dataset<Row> predictions) {
        // Dereferences `sparkSession`, so this fails unless a subclass has set that field first.
        this.sparkSession.sparkContext().setJobDescription("save predictions");

        LOGGER.debug("Full Schema: {}", predictions.schema().treeString());
        // The full schema is kept before the projection below drops the columns that are not
        // output.
        this.predictionSchema = predictions.schema();

        // Each expression is either a plain output name or a `given AS output` alias built by
        // `getOutputColumnExpressions`.
        Dataset<Row> output = predictions.selectExpr(
            getOutputColumnExpressions(predictions)
        );
        if (output != null) {
            predictions = output;
        }

        LOGGER.debug("Output Schema: {}", predictions.schema().treeString());

        // Write the output Dataframe to the configured Analytics Node
        String predictionTable = String.format(
            "`%s`.`%s`",
            this.analyticsNode.getSchemaName(),
            this.analyticsNode.getTableName()
        );

        LOGGER.info("Saving predictions to {}", predictionTable);

        // The database must exist before the table inside it can be dropped or written.
        DFSparkSession.getInstance(jobContext).executeStatements(
                TranslatorUtils.getCreateDatabaseStatement(jobContext, analyticsNode.getSchemaName()));

        // Dropping first means `saveAsTable` always builds a new table from the current schema
        // instead of writing into an earlier definition.
        DFSparkSession.getInstance(jobContext).executeStatement(
            "DROP TABLE IF EXISTS " + predictionTable
        );

        // The `path` option stores the data at the node's HDFS location instead of the warehouse
        // default. The file format comes from the pipeline's default storage setting.
        predictions
            .write()
            .mode(SaveMode.Overwrite)
            .option("path", ((AnalyticsNode) this.analyticsNode).getHdfsLocation())
            .format(PipelineUtil.getDefaultStorageFormat())
            .saveAsTable(predictionTable);

        // The cache key is the unquoted `schema.table` form, not the backtick-quoted name used for
        // the write.
        if(BatchEngine.SPARK.equals(jobContext.getBatchEngine())) {
            String cacheKey = String.format("%s.%s", analyticsNode.getSchemaName(), analyticsNode.getTableName());
            DataFrameCache.addToCache(cacheKey, predictions);
        }

        LOGGER.info("Saved");
    }

    /**
     * Return the column expressions used in the output of an Analytic Node.
     * Renamed entities are aliased to their output name.
     */
    protected String[] getOutputColumnExpressions(Dataset<Row> output) {
        // A renamed entity is aliased, so given name `age` with output name `customer_age` yields
        // `age AS customer_age`; otherwise only the output name is selected.
        Stream<String> relevantColumns = this.analyticsNode
            .getOutputEntitiesUsed(false)
            .map(c -> {
                if (c.isEntityRenamed())
                    return String.format("%s AS %s", ((Entity) c).getGivenName(), ((Entity) c).getOutputName((AnalyticsNode) this.analyticsNode));
                else
                    return ((Entity) c).getOutputName((AnalyticsNode) this.analyticsNode);
            });

        return relevantColumns.toArray(String[]::new);
    }

    public abstract void writeModelToLocalFile(FileOutputStream outputStream, Object data) ;

    /**
     * Any existing file is deleted and recreated, so the model always starts from an empty file.
     * The `mkdirs` result is false when the parent directories already exist, which is not an
     * error. Any exception is logged and rethrown through `Throwables.propagate`.
     */
    public void saveModelToLocal(String modelExportPath, Object data) throws IOException {
        try {
            File file = new File(modelExportPath);
            if (file.exists()) {
                boolean fileEDelete = file.delete();
                LOGGER.info("File Delete {}" , fileEDelete);
            }
            boolean flag = file.getParentFile().mkdirs();
            LOGGER.info("created Parent  directories for model {}" , flag);
            boolean fileCreated = file.createNewFile();
            LOGGER.info("Created file for model {}" , fileCreated);
            // Append mode makes no difference here because the file was just created empty.
            FileOutputStream outputStream = new FileOutputStream(file,true);
            writeModelToLocalFile(outputStream, data);
            LOGGER.info("File size after {} bytes",file.length());
            outputStream.close();
        } catch (Exception e) {
            LOGGER.info("Exception while saving model to location {}",modelExportPath );
            LOGGER.trace("Exception : {}", Throwables.getStackTraceAsString(e));
            // `propagate` rethrows runtime exceptions and errors unchanged and wraps checked ones,
            // such as IOException, in a RuntimeException.
            Throwables.propagate(e);
        }
    }

    /**
     * Copy the model to configured destination
     * @param  localPath
     * @param hdfsPath
     */
    public void copyModeltoDFS(String localPath, String hdfsPath) {
        ExecutionMode.Env exeEnv = AwbUtil.getExecutionEnvironment();
        // Databricks runs copy to DBFS. Every other execution environment copies to HDFS.
        FileSystemFactory.Scheme scheme = exeEnv == ExecutionMode.Env.DATABRICKS ? FileSystemFactory.Scheme.DBFS : FileSystemFactory.Scheme.HDFS;
        IWFileSystem iwFileSystem = FileSystemFactory.getFileSystem(scheme);

        try {
            iwFileSystem.copyFromLocal(localPath, hdfsPath);
        } catch (IOException e) {
            LOGGER.error("Error while copying h2o model from local {} to {}.{}", localPath, scheme.toString(), hdfsPath);
            Throwables.propagate(e);
            e.printStackTrace();
        }
    }
}
