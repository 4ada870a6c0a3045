/*
 * Picks the metastore object generator for a pipeline node by testing the node's runtime type in a
 * fixed order. It wraps the node and the job context in the matching converter. Each call returns
 * a new converter, and no state is kept besides the logger. A node of any other type is logged and
 * rejected with UnsupportedOperationException.
 */
package io.milerix.awb.pipeline.builder;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AzureDWNode;
import io.milerix.awb.pipeline.dto.CosmosdbTargetNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.MapRDBKeyStoreTarget;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.RedshiftTargetNode;
import io.milerix.awb.pipeline.dto.SnowFlakeTargetNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.dto.convertors.AzureDWMetastoreObjectConverter;
import io.milerix.awb.pipeline.dto.convertors.CosmosdbMetastoreObjectConvertor;
import io.milerix.awb.pipeline.dto.convertors.KeyValueMetastoreObjectConverter;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.pipeline.dto.convertors.RedshiftMetastoreObjectConverter;
import io.milerix.awb.pipeline.dto.convertors.SinkTargetMetastoreObjectConverter;
import io.milerix.awb.pipeline.dto.convertors.SnowflakeMetastoreObjectConvertor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetastoreGeneratorFactory {

  private static Logger logger = LoggerFactory.getLogger(MetastoreGeneratorFactory.class);

  public static MetaStoreObjectGenerator getMetastoreGenerator(
      PipelineNode targetNode, JobContext jobContext) {
    // The tests run top to bottom, so a node matching several of these types gets the converter of
    // the first branch it matches. TargetNode is checked first and is the only branch that casts
    // to its own tested type.
    if (targetNode instanceof TargetNode) {
      return new SinkTargetMetastoreObjectConverter((TargetNode) targetNode, jobContext);
    } else if (targetNode instanceof MapRDBKeyStoreTarget) {
      // The remaining branches cast to LoadTarget; a node of the tested type that is not also a
      // LoadTarget fails here with ClassCastException.
      return new KeyValueMetastoreObjectConverter((LoadTarget) targetNode, jobContext);
    } else if (targetNode instanceof SnowFlakeTargetNode) {
      return new SnowflakeMetastoreObjectConvertor((LoadTarget) targetNode, jobContext);
    } else if (targetNode instanceof AzureDWNode) {
      return new AzureDWMetastoreObjectConverter((LoadTarget) targetNode, jobContext);
    } else if (targetNode instanceof CosmosdbTargetNode) {
      return new CosmosdbMetastoreObjectConvertor((LoadTarget) targetNode, jobContext);
    } else if (targetNode instanceof RedshiftTargetNode) {
      return new RedshiftMetastoreObjectConverter((LoadTarget) targetNode, jobContext);
    } else {
      // A null node fails every instanceof test and reaches this point, where getClass() throws
      // NullPointerException before anything is logged.
      String msg =
          String.format("No metastore object converter found for target node : %s",
              targetNode.getClass().getName());
      logger.error(msg);
      throw new UnsupportedOperationException(msg);
    }
  }
}
