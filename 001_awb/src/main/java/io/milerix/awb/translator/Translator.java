/*
 * Base class for the objects that turn a single pipeline node into a task, or into nothing for
 * intermediate nodes. Its helpers read the DAG and job context held in the shared
 * TranslatorContext.
 */
package io.milerix.awb.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.task.TaskNode;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Translator {

    protected TranslatorContext translatorContext;
    protected JobContext jobContext;

    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    public Translator(TranslatorContext translatorContext) {
        this.translatorContext = translatorContext;
        this.jobContext = translatorContext.jobContext;
    }

    /**
     * Translates the node into a task.
     *
     * @return the generated task node
     */
    public abstract TaskNode translate();

    /**
     * Defers translate() until the supplier is called; each call translates again.
     */
    public Supplier<TaskNode> lazyTranslate() {
        return () -> translate();
    }

    /**
     * The formatter receives the validation-mode flag and returns the entities to check; an empty
     * stream counts as having no renames.
     */
    public boolean hasNoRenames(Function<Boolean, Stream<Entity>> entitiesUsedFormatter) {
        return entitiesUsedFormatter.apply(this.jobContext.isValidationMode())
                .allMatch(Entity::isNameUnchanged);
    }

    public boolean hasNoRenames(PipelineNode node) {
        return hasNoRenames(node::getOutputEntitiesUsed);
    }

    /**
     * Uses only the first incoming node; a node without parents makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public String getParent(PipelineNode currentNode) {
        return translatorContext.dag.getIncomingNodes(currentNode).get(0).getId();
    }

    public PipelineNode getParentNode(PipelineNode currentNode) {
        return translatorContext.dag.getIncomingNodes(currentNode).get(0);
    }

    public boolean isEndNode(PipelineNode pipelineNode) {
        return translatorContext.dag.getOutgoingNodes(pipelineNode).isEmpty();
    }

    /**
     * Returns the job's row limit when data is being fetched, otherwise 0.
     */
    public int getSampleViewLimit() {
        return jobContext.isGetData() ? jobContext.getRowLimit() : 0;
    }

}
