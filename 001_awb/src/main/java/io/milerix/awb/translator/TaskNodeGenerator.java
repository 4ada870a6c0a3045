/*
 * Turns a pipeline DAG into one executable task, and checks a pipeline by running trial tasks for
 * selected nodes. generate() builds one shared TranslatorContext and translates the nodes in
 * topological order; only the last translator may return a task. validateDag() marks the job
 * context as being in validation mode and walks the DAG in topological order. For each chosen node
 * it translates and executes that node's ancestor sub-DAG, and records any failure as an error on
 * the node. Nodes with errors are collected, and if any exist when the walk ends, a
 * PipelineExecutionException is thrown.
 */
package io.milerix.awb.translator;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.executor.impl.TaskExecutorContextImpl;
import io.milerix.awb.executor.impl.TaskExecutorFactory;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.utils.config.AwbUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskNodeGenerator {

    private final static Logger LOGGER = LoggerFactory.getLogger(TaskNodeGenerator.class);

    /**
     * Both fields are shared by generate() and validateDag(); validateDag() also stores this DAG
     * in the job context, which later reads it back through getPipelineNodeDag().
     */
    protected Dag<PipelineNode> pipelineDag;
    protected JobContext jobContext;

    public TaskNodeGenerator(Dag<PipelineNode> pipelineDag, JobContext jobContext) {
        this.pipelineDag = pipelineDag;
        this.jobContext = jobContext;
    }

    public TaskNode generate() {
        return generate(pipelineDag);
    }

    /**
     * Also called by validation with a sub-DAG, so the DAG passed in can be smaller than
     * pipelineDag.
     */
    protected TaskNode generate(Dag<PipelineNode> dag) {
        List<PipelineNode> endNodes = dag.getEndNodes();
        // An empty DAG or one with two sinks fails here, before any translator is created.
        Preconditions.checkState(endNodes.size() == 1, "Unexpected size for end nodes: %s", endNodes.size());

        TaskNode taskNode = null;
        // The context is built once per DAG, so every translator in this loop shares the same
        // TranslatorState.
        TranslatorContext translatorContext = TranslatorContextFactory.getTranslatorContext(jobContext.getBatchEngine(), jobContext, dag);

        for (PipelineNode pipelineNode : dag.getTopoSortedNodes()) {
            LOGGER.debug("Inside SqlGenerator, translating node : {} with id : {}", pipelineNode.getName(), pipelineNode.getId());
            // Only the last node in topological order may produce a task. For source -> filter ->
            // sink, the source and filter translators must return null and the sink's return value
            // becomes the result; a non-null result from the filter makes this check fail when the
            // sink comes up.
            Preconditions.checkState(taskNode == null, "Intermediate node has resulted into a task!");
            taskNode = TranslatorFactory.getInstance().createTranslator(pipelineNode, translatorContext).translate();
        }
        // Reached only when the final translator returned null.
        Preconditions.checkState(taskNode != null, "No task produced!");
        LOGGER.debug("Task node generated for node  with task id : {}", taskNode.getId());
        return taskNode;
    }

    public void validateDag() throws PipelineExecutionException {
        // Set before the walk, because the SQL error handling below reads the DAG back from the
        // job context to find a node's parents.
        jobContext.setPipelineNodeDag(pipelineDag);
        jobContext.setResolutionSeverity(Severity.HIGH);

        JobType jobType = jobContext.getJobType();
        // The first function decides whether each node is validated; the second builds the DAG to
        // test for it.
        validateDag(node -> {
            // resolve references before deciding whether the node gets validated
            node.resolveReferences(jobContext);
            return shouldValidateNode(node, jobType);
        }, node -> {
            // The trial DAG covers only this node and what feeds it, so the node becomes the
            // single end that generate() requires.
            Dag<PipelineNode> testDag = pipelineDag.getAncestorsDag(node);
            PipelineUtil.injectSinkIfRequired(node, testDag);
            return testDag;
        });
    }

    /**
     * Each visit returns true to continue past the node, or false when the node has a HIGH error,
     * following the in-code comments. Nodes with errors of any severity are gathered in
     * erroneousNodes and reported together once the walk ends.
     */
    public void validateDag(Function<PipelineNode, Boolean> shouldValidateNode, Function<PipelineNode, Dag<PipelineNode>> getAncestorDag) throws PipelineExecutionException, IWRunTimeException {
        TaskExecutorContext ctx = new TaskExecutorContextImpl(jobContext);
        Set<PipelineNode> erroneousNodes = Sets.newHashSet();

        // Translators read this flag through isValidationMode(), for example in
        // Translator.hasNoRenames().
        jobContext.setValidationMode(true);
        pipelineDag.visitInTopologicalOrder(node -> {
            try {
                // Skipped nodes still have their errors checked on return, so a HIGH error from
                // reference resolution stops the walk past that node too.
                if (!shouldValidateNode.apply(node)) {
                    LOGGER.debug("Skipping validating node {}", node.getId());

                    // Do not continue validating if errors in this node
                    return isNodeWithoutError(node, erroneousNodes);
                }

                LOGGER.debug("Validating node {}", node.getId());

                // we are checking if there are errors in nodes who are supposed to be parents of this node
                // when we try to validate there will be a sql error preventing anyone down stream to be processed.
                if (!isNodeWithoutError(node, erroneousNodes)) {
                    LOGGER.trace("Node {} has input errors.", node.getId());
                    return false;
                }

                // Anything thrown while building the test DAG is outside the inner try, so it is
                // recorded as UNKNOWN_ERROR by the outer catch.
                Dag<PipelineNode> testDag = getAncestorDag.apply(node);

                // Translation and execution failures are recorded as SEMANTIC_ERROR rather than
                // thrown, so the walk goes on to other branches.
                try {
                    TaskNode taskNode = generate(testDag);
                    TaskExecutor executor = TaskExecutorFactory.getExecutor(taskNode, this.jobContext);

                    executor.execute(taskNode, ctx);
                } catch (Exception e) {

                    String errorMessage = AwbUtil.getErrorMessage(e);
                    String detailedErrorMessage = null;

                    if(e instanceof IWRunTimeException) {
                        detailedErrorMessage = ((IWRunTimeException) e).getDetailedErrorMessage();
                        // Column references in the message are rewritten using the parents' output
                        // entities only when an SQLException appears somewhere in the propagated
                        // exception's causal chain.
                        if(((IWRunTimeException) e).getPropagatedException() != null &&
                                Throwables.getCausalChain(((IWRunTimeException) e).getPropagatedException()).stream().anyMatch(i -> i instanceof SQLException)) {
                            Stream<Entity> parentColumns = jobContext.getPipelineNodeDag().getIncomingNodes(node).stream().flatMap(i -> i.getOutputEntities().stream());
                            detailedErrorMessage = AwbUtil.replaceColumnReferences(detailedErrorMessage, node, parentColumns);
                        }
                    }

                    LOGGER.debug("Error when executing validation query for node {}:\n{}", node.getId(), Throwables.getStackTraceAsString(e));
                    if(detailedErrorMessage != null)
                        node.getErrors().addError(detailedErrorMessage, Code.SEMANTIC_ERROR, Severity.HIGH, errorMessage);
                    else
                        node.getErrors().addError(Code.SEMANTIC_ERROR, Severity.HIGH, errorMessage);
                }
            }catch (Exception e){
                // Handles failures from the predicate, from building the ancestor DAG, or from
                // adding errors in the inner catch.
                String detailedErrorMessage = null;
                if(e instanceof IWRunTimeException) {
                    detailedErrorMessage = ((IWRunTimeException) e).getDetailedErrorMessage();
                }

                LOGGER.error("Error when validating node {}:\n{}", node.getId(), Throwables.getStackTraceAsString(e));

                if(detailedErrorMessage != null)
                    node.getErrors().addError(detailedErrorMessage, Code.UNKNOWN_ERROR, Severity.HIGH, AwbUtil.getErrorMessage(e));
                else
                    node.getErrors().addError(Code.UNKNOWN_ERROR, Severity.HIGH, AwbUtil.getErrorMessage(e));
            }
            // Do not continue validating if there are errors at this node
            return isNodeWithoutError(node, erroneousNodes);
        });

        jobContext.setValidationMode(false);

        // Any severity other than NONE makes this throw, even when the error was not HIGH and the
        // walk went on past the node.
        if (erroneousNodes.size() > 0) {
            throw new PipelineExecutionException(erroneousNodes);
        }
    }

    /**
     * Records the node as erroneous when it has any error, and returns false only for HIGH, so
     * lower severities do not block downstream nodes.
     */
    private boolean isNodeWithoutError(PipelineNode node, Set<PipelineNode> erroneousNodes) {
        Severity errorSeverity = node.getErrors().getSeverity();
        if (errorSeverity != Severity.NONE) {
            erroneousNodes.add(node);
        }

        return errorSeverity != Severity.HIGH;
    }

    public boolean shouldValidateNode(PipelineNode node, JobType jobType) {
        // True only for sink vertices in AWB_BATCH jobs; every other node is skipped.
        return (node instanceof SinkVertex && jobType == JobType.AWB_BATCH);
    }

    public TaskNode getSchemaSyncTaskNode(JobContext jobContext, TargetNode targetNode, TaskNode taskNodeForTarget) {
        // The engine comes from the jobContext argument, not from this generator's own field.
        BaseHandler handler = ExecutionHandler.getInstance().getHandler(jobContext.getBatchEngine());
        return handler.getSchemaSyncTask(targetNode, taskNodeForTarget);
    }

}
