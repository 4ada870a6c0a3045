/*
 * Process-wide registry that turns class names from the classpath resource /execution.properties
 * into handler instances, one per batch engine and one per machine learning engine. The single
 * instance reads the properties once when the class initialises; handlers are created by
 * reflection only on first lookup and then cached in concurrent maps. Later lookups return the
 * cached instance, so each handler is shared by all callers.
 */
package io.milerix.awb.sdk.execution.factory;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.MachineLearningEngine;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.api.PredictorHandler;
import io.milerix.awb.sdk.execution.impl.AbstractHandler;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionHandler.class);
    /**
     * Built during class initialisation, so a failure while reading the properties makes class
     * initialisation itself fail.
     */
    private static ExecutionHandler executionHandler = new ExecutionHandler();

    public static ExecutionHandler getInstance() {
        return executionHandler;
    }

    /**
     * Filled all at once by loadBatchEngineHandlers; if nothing is configured it stays empty and
     * every getHandler call tries loading again.
     */
    private Map<BatchEngine, BaseHandler> batchEngineHandlerMap = Maps.newConcurrentMap();
    private Map<MachineLearningEngine, PredictorHandler> predictorHandlerMap = Maps.newConcurrentMap();

    private Properties executionProperties = new Properties();

    private ExecutionHandler() {
        loadFromProperties();
    }

    private void loadFromProperties() {
        try {
            String HANDLER_PROPERTY_FILENAME = "/execution.properties";
            // getResourceAsStream returns null when the resource is absent, and Properties.load
            // then throws NullPointerException, which is rethrown below.
            InputStream propStream = this.getClass().getResourceAsStream(HANDLER_PROPERTY_FILENAME);
            executionProperties.load(propStream);
        } catch (Exception e) {
            LOGGER.error("Exception: {}", e);
            Throwables.propagate(e);
        }
    }

    /**
     * Reads execution.engine.<name> for each BatchEngine, e.g. HIVE reads execution.engine.hive,
     * and skips engines with no or empty value. The named class needs a public no-argument
     * constructor and must implement BaseHandler, otherwise the cast throws ClassCastException.
     */
    private void loadBatchEngineHandlers() throws Exception {
        LOGGER.info("Loading BatchEngine Handler");
        for (BatchEngine batchEngine : BatchEngine.values()) {
            String batchEngineKey = batchEngine.name().toLowerCase();
            String EXECUTION_ENGINE_PREFIX_PROPERTY = "execution.engine";
            String keyName = String.format("%s.%s", EXECUTION_ENGINE_PREFIX_PROPERTY, batchEngineKey);
            String className = executionProperties.getProperty(keyName, null);

            if (className != null && !className.isEmpty()) {
                Class<?> aClass = Class.forName(className);
                batchEngineHandlerMap.putIfAbsent(batchEngine, (BaseHandler) aClass.newInstance());
            }
        }
    }

    /**
     * Reads predictor.engine.<name>, e.g. H2O reads predictor.engine.h2o; a missing value makes
     * the second checkNotNull throw NullPointerException. Each call makes a new instance, but
     * putIfAbsent keeps the first one stored.
     */
    public void loadPredictorHandlers(MachineLearningEngine machineLearningEngine) throws Exception {
        LOGGER.info("Loading Predictor for ML enginer {}", machineLearningEngine);
        String machineLearningEngineKey = machineLearningEngine.name().toLowerCase();
        String PREDICTOR_ENGINE_PREFIX_PROPERTY = "predictor.engine";
        String keyName = String.format("%s.%s", PREDICTOR_ENGINE_PREFIX_PROPERTY, machineLearningEngineKey);
        Preconditions.checkNotNull(keyName, String.format("No Key Defined for Engine %s", machineLearningEngineKey));
        String className = executionProperties.getProperty(keyName, null);
        Preconditions.checkNotNull(className, String.format("No Class Defined for property %s", machineLearningEngineKey));
        Class<?> aClass = Class.forName(className);
        PredictorHandler predictorHandler = (PredictorHandler) aClass.newInstance();
        LOGGER.info("Loading Predictors {} = {}", machineLearningEngine, predictorHandler.getClass().toGenericString());
        predictorHandlerMap.putIfAbsent(machineLearningEngine, predictorHandler);
    }


    /**
     * An engine with no configured class gets a new AbstractHandler stub, which is not cached, so
     * each such call returns a different no-op instance.
     */
    public synchronized BaseHandler getHandler(BatchEngine batchEngine) {
        // Synchronized so no caller sees the map while another thread is still filling it.
        if (batchEngineHandlerMap.isEmpty()) {
            LOGGER.info("Loading handlers");
            try {
                loadBatchEngineHandlers();
            } catch (Exception e) {
                LOGGER.error("Exception: {}", e);
                // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked
                // ones such as ClassNotFoundException in RuntimeException.
                Throwables.propagate(e);
            }
        }
        return batchEngineHandlerMap.getOrDefault(batchEngine, new AbstractHandler());
    }

    /**
     * Not synchronized: two threads missing the same engine may both load it, but putIfAbsent
     * keeps only one instance. A missing property or class throws rather than returning null.
     */
    public PredictorHandler getPredictorHandler(MachineLearningEngine machineLearningEngine) {
        if (predictorHandlerMap.isEmpty() || !predictorHandlerMap.containsKey(machineLearningEngine)) {
            LOGGER.info("Predictor handler list does not contains predictor for ML engine :  {} ", machineLearningEngine);
            try {
                loadPredictorHandlers(machineLearningEngine);
            } catch (Exception e) {
                LOGGER.error("Exception: {}", e);
                Throwables.propagate(e);
            }
        }
        LOGGER.info("Predictor List " + predictorHandlerMap);
        LOGGER.info("Get Predictor for {}", machineLearningEngine);

        return predictorHandlerMap.getOrDefault(machineLearningEngine, null);
    }

}
