/*
 * Process-wide registry that maps pipeline node classes to translator classes and creates
 * translators by reflection. The map is filled once, by each batch engine's handler, when the
 * class is first loaded.
 */
package io.milerix.awb.translator;

import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.translator.TranslatorStore;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslatorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranslatorFactory.class);


    /**
     * Filled only in init(); after that it is only read.
     */
    private TranslatorMap<Class, Class> nodeToTranslatorMap = new TranslatorMap<>();
    private Map<Class, Set<BatchEngine>> nodeToEngineMap = new HashMap<>();


    /**
     * Each engine's TranslatorStore adds its entries to one shared map, so entries are stored as
     * engine-independent, per-engine or per engine and job type.
     */
    private void init() {

        for (BatchEngine batchEngine : BatchEngine.values()) {
            TranslatorStore translatorStore = ExecutionHandler.getInstance().getHandler(batchEngine).getTranslatorStore();
            translatorStore.populate(nodeToTranslatorMap);
        }

    }

    /**
     * Created eagerly, so every engine handler must be available when the class is first used.
     */
    private static TranslatorFactory INSTANCE = new TranslatorFactory();

    private TranslatorFactory() {
        this.init();
    }

    public static TranslatorFactory getInstance() {
        return INSTANCE;
    }

    private TranslatorMap<Class, Class> getNodeToTranslatorMap() {
        return this.nodeToTranslatorMap;
    }

    public Translator createTranslator(PipelineNode node, TranslatorContext translatorContext) {
        try {
            JobType jobType = translatorContext.getJobContext().getJobType();
            BatchEngine engine = translatorContext.getJobContext().getBatchEngine();
            // A missing entry returns null, so getName() on the next line throws and falls into
            // the catch below.
            Class translatorClass = getNodeToTranslatorMap().get(engine, jobType, node.getClass());
            LOGGER.debug("Found translator class : {}", translatorClass.getName());

            // Uses the first public constructor and passes the node and the context, so each
            // registered translator must have a public constructor taking those two arguments.
            return (Translator) translatorClass.getConstructors()[0].newInstance(node, translatorContext);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Failed to create translator for node {}.", node);
            LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(e));
            IWRunTimeException.propagate(e, "TRANSLATOR_INITIALIZER_ERROR");
        }
        // Runs only if propagate() returns instead of throwing.
        throw new UnsupportedOperationException("Not reachable!");
    }

}
