/*
 * Chooses the expression parser implementation from the job's batch engine. Each overload switches
 * on the same engine value: HIVE builds a HiveExpressionParser and SPARK builds a
 * SparkExpressionParser. Any other engine value is rejected with IllegalArgumentException, and a
 * null engine fails in the switch itself with NullPointerException.
 */
package io.milerix.awb.sql;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.engine.BatchEngine;

import java.util.List;

/**
 * Factory to return correct Expression parser.
 *
 */
public class ExpressionParserFactory {

    /**
     * Use this overload when an expression may qualify columns with other nodes' names; the first
     * node in referenceNodes is the one whose entities the parser indexes.
     */
    public static ExpressionParser getParser(final PipelineNode currentNode,
                                             final List<PipelineNode> referenceNodes,
                                             final JobContext jobContext) {

        BatchEngine engine = jobContext.getBatchEngine();

        switch (engine) {
            case HIVE:
                return new HiveExpressionParser(currentNode, referenceNodes, jobContext);
            case SPARK:
                return new SparkExpressionParser(currentNode, referenceNodes, jobContext);
            default:
                throw new IllegalArgumentException("invalid execution engine expression parser mapping");
        }
    }

    /**
     * Single-node form: the parser treats currentNode as its only reference node, so only that
     * node's name can qualify a column.
     */
    public static ExpressionParser getParser(final PipelineNode currentNode,
                                             final JobContext jobContext) {

        BatchEngine engine = jobContext.getBatchEngine();

        switch (engine) {
            case HIVE:
                return new HiveExpressionParser(currentNode, jobContext);
            case SPARK:
                return new SparkExpressionParser(currentNode, jobContext);
            default:
                throw new IllegalArgumentException("invalid execution engine expression parser mapping");
        }
    }
}
