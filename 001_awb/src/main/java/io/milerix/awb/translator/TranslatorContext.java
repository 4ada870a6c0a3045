/*
 * Immutable holder that one generate() run passes to every translator: the job context, the DAG
 * being translated, and the engine's TranslatorState.
 */
package io.milerix.awb.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.translator.TranslatorState;

public class TranslatorContext {

    /**
     * Protected rather than private because Translator in the same package reads jobContext and
     * dag directly.
     */
    protected final JobContext jobContext;
    /**
     * During validation this is an ancestor sub-DAG, not the whole pipeline.
     */
    protected final Dag<PipelineNode> dag;
    protected final TranslatorState translatorState;

    public TranslatorContext(JobContext jobContext, Dag<PipelineNode> dag, TranslatorState translatorState) {
        this.jobContext = jobContext;
        this.dag = dag;
        this.translatorState = translatorState;
    }

    public JobContext getJobContext() {
        return jobContext;
    }

    public Dag<PipelineNode> getPipelineDag() {
        return dag;
    }

    public TranslatorState getTranslatorState() {
        return translatorState;
    }
}
