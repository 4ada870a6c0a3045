/*
 * Builds a TranslatorContext, taking its TranslatorState from the execution handler for the job
 * context's batch engine.
 */
package io.milerix.awb.translator;

import com.google.common.base.Preconditions;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.translator.TranslatorState;

public class TranslatorContextFactory {

    public static TranslatorContext getTranslatorContext(BatchEngine batchEngine, JobContext jobContext, Dag<PipelineNode> dag) {
        BaseHandler handler = ExecutionHandler.getInstance().getHandler(jobContext.getBatchEngine());
        TranslatorState translatorState = handler.getTranslatorState(jobContext);
        // An engine whose handler returns no state fails here with a NullPointerException, before
        // any translation.
        Preconditions.checkNotNull(translatorState, "Unsupported Translator State");

        return new TranslatorContext(jobContext, dag, translatorState);
    }

}
