/*
 * Produces the preview SQL for one pipeline node. initSetup must run first: it builds the DAG from
 * the job's pipeline model, validates parameters and loads the control record. getNodeSql then
 * narrows that DAG to the viewed node and its ancestors, resolves their references and asks the
 * Hive batch handler for the query.
 */
package io.milerix.awb.pipeline.builder.preview;

import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.executor.impl.PreviewSQLResult;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.utils.config.AwbUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewSqlBuilder {
  private static final Logger LOGGER = LoggerFactory.getLogger(PreviewSqlBuilder.class);
  /**
   * Set only by initSetup; getNodeSql cannot work on a null DAG if it is called before that.
   */
  private Dag<PipelineNode> originalDag;

  public void initSetup(JobContext jobContext) {
    LOGGER.info("Generating SQL");
    // Validate Pipeline
    this.originalDag = PipelineUtil.convertToDag(jobContext.getPipelineModel());
    AwbUtil.validatePipelineParameters(jobContext, originalDag);
    AwbUtil.loadControlRecord(jobContext);
  }

  public PreviewSQLResult getNodeSql(JobContext jobContext) {

    PreviewSQLResult previewSQLResult = new PreviewSQLResult();
    try {
      PipelineNode viewingNode = originalDag.getNode(jobContext.getViewNodeId());
      Dag<PipelineNode> ancestorsDag = originalDag.getAncestorsDag(viewingNode);

      // The narrowed DAG is stored on the context before references are resolved, because node
      // resolution reads incoming nodes from jobContext.getPipelineNodeDag().
      jobContext.setPipelineNodeDag(ancestorsDag);

      ancestorsDag
          .visitInTopologicalOrder(
              node -> {
                node.resolveReferences(jobContext);
                return true;
              });

      PipelineUtil.injectSinkNoBoundaryCheckIfRequired(viewingNode, ancestorsDag, null, null);
      BaseHandler handler = ExecutionHandler.getInstance().getHandler(BatchEngine.HIVE);

      previewSQLResult.setQuery(handler.getPreviewQuery(jobContext));

    } catch (Exception e) {
      LOGGER.info("Exception in Node Sql Generation");
      // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
      // ones in RuntimeException, so the return below is reached only on success.
      Throwables.propagate(e);
    }
    return previewSQLResult;
  }
}
