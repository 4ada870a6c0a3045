/*
 * Lazily created singleton for the whole process that pairs the Spark session with an H2O context.
 * The first `getInstance` call fixes the job context and Spark session, and later calls with other
 * contexts get that same instance. `getH2OContext` builds the context from the Spark configuration
 * on first use and reuses it afterwards. `h2oShutDown` asks H2O to shut down and only logs any
 * failure.
 */
package io.milerix.awb.predictor.impl.h2o;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.session.DFSparkSession;

import org.apache.spark.h2o.H2OConf;
import org.apache.spark.h2o.H2OContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.H2O;

public class DFH2OSession  {

    private static final Logger LOGGER = LoggerFactory.getLogger(DFH2OSession.class);

    private SparkSession sparkSession;
    private H2OContext h2OContext;
    private JobContext jobContext;

    private static DFH2OSession dfH2OSession;

    private DFH2OSession(JobContext jobContext){
        this.jobContext= jobContext;
        sparkSession = DFSparkSession.getInstance(jobContext).getSpark();
    }

    public static synchronized DFH2OSession getInstance(JobContext jobContext) {
        if(dfH2OSession == null) {
            dfH2OSession = new DFH2OSession(jobContext);
        }
        return dfH2OSession;
    }

    public synchronized H2OContext getH2OContext() {
        LOGGER.info("Starting H2O Session from MLPredictor JobId={}", jobContext.getJobId());
        if(h2OContext == null) {
            H2OConf h2OConf = new H2OConf(sparkSession.sparkContext().conf());
            // `getOrCreate` reuses an H2O context already running on this Spark context, or else
            // starts one with the given configuration.
            h2OContext = H2OContext.getOrCreate(sparkSession.sparkContext(), h2OConf);
        }
        return h2OContext;
    }

    public synchronized void h2oShutDown() {
        try {
            // The cached `h2OContext` field is not cleared here.
            H2O.orderlyShutdown();
        } catch(Exception e){
            LOGGER.error("Error while stopping h2o ", e);
        }
    }
}
