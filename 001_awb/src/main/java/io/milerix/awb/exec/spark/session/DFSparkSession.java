package io.milerix.awb.exec.spark.session;

import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.session.ExecutionEngineSession;
import io.milerix.awb.session.configs.dto.ExecutorConfigs;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Spark session of the process, built with Hive support from the Spark defaults file the job
 * conf names (PipelineUtil.getSparkConf) when first used, and again when used after a shutdown. A
 * failed statement is reported as an IWRunTimeException around an SQLException, as the JDBC
 * sessions report it.
 */
public class DFSparkSession implements ExecutionEngineSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(DFSparkSession.class);

    /**
     * One per process: the JobContext of the first getInstance call is kept and used for every
     * later session build.
     */
    private static DFSparkSession instance;

    private final JobContext jobContext;

    private SparkSession spark;

    private DFSparkSession(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    public static synchronized DFSparkSession getInstance(JobContext jobContext) {
        if (instance == null) {
            instance = new DFSparkSession(jobContext);
        }
        return instance;
    }

    public synchronized SparkSession getSpark() {
        // Builds the session only once, then again only after shutdownSession. getOrCreate returns
        // a session already active in the JVM if there is one.
        if (spark == null) {
            try {
                spark = SparkSession.builder().config(PipelineUtil.getSparkConf(jobContext)).enableHiveSupport().getOrCreate();
            } catch (Exception e) {
                throw new IWRunTimeException("{SPARK_INITIALIZER_ERROR}", e);
            }
            // spark is assigned before this line because each setup statement goes through query,
            // which calls getSpark again. The monitor is reentrant, so this thread does not block
            // itself.
            getSetupStatements(JobConf.getInstance()).forEach(this::query);
        }
        return spark;
    }

    /**
     * Statements run once on a new session: the UDF jars, UDFs and common properties of the
     * executor configs the job conf carries (dt_executor_configs), none when it carries none.
     */
    public static List<String> getSetupStatements(JobConf jobConf) {
        // Order: common properties, then UDF jars, then UDFs, so each jar is added before the
        // functions whose classes it holds.
        List<String> statements = Lists.newArrayList();
        ExecutorConfigs executorConfigs = jobConf.getExecutorConfigs();
        if (executorConfigs != null) {
            if (executorConfigs.getPropertyStatements() != null && executorConfigs.getPropertyStatements().getCommonProperties() != null) {
                statements.addAll(executorConfigs.getPropertyStatements().getCommonProperties());
            }
            if (executorConfigs.getUdfJarStatements() != null) {
                statements.addAll(executorConfigs.getUdfJarStatements());
            }
            if (executorConfigs.getUdfStatements() != null) {
                statements.addAll(executorConfigs.getUdfStatements());
            }
        }
        return statements;
    }

    /**
     * The rows of a query; Spark analyses it here, so an unknown table or column fails at once.
     */
    public Dataset<Row> query(String query) {
        return query(query, Collections.emptyMap());
    }

    /**
     * The rows of a query that takes the given values for its named parameters (:name).
     */
    public Dataset<Row> query(String query, Map<String, Object> parameters) {
        LOGGER.debug("Running query {} with parameters {}", query, parameters);
        SparkSession sparkSession = getSpark();
        try {
            // Spark analyses the query now and runs commands such as DDL, SET or REFRESH at once;
            // a SELECT runs only when its rows are used.
            return sparkSession.sql(query, parameters);
        } catch (Exception e) {
            // The message is copied into the SQLException, so callers see Spark's text.
            throw new IWRunTimeException("{TASK_EXECUTION_ERROR}", new SQLException(e.getMessage(), e));
        }
    }

    @Override
    public void executeStatements(List<String> statements) {
        statements.forEach(this::executeStatement);
    }

    @Override
    public void executeStatement(String statement) {
        // The Dataset is dropped: a command has already run inside sql(), and a SELECT is only
        // analysed.
        query(statement);
    }

    /**
     * Stops the Spark session if it runs; a later use starts a new one.
     */
    @Override
    public synchronized void shutdownSession() {
        // The instance stays. The next getSpark builds a new session and runs the setup statements
        // again.
        if (spark != null) {
            spark.stop();
            spark = null;
        }
    }
}
