/*
 * Key-value target whose resolution passes only the validator and context on to the parent's
 * resolveReferences.
 */
package io.milerix.awb.pipeline.dto;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRDBKeyStoreTarget extends KeyValueTargetNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(MapRDBKeyStoreTarget.class);

  public MapRDBKeyStoreTarget() {

  }

  public void resolveReferences(Validator validator,MapRDBKeyStoreTarget mapRDBKeyStoreTarget, JobContext jobContext) {
    super.resolveReferences(validator, jobContext);
  }

  /**
   * Returns null: no reference table is tied to this target.
   */
  public String getReferenceTableId() {
    return null;
  }
}
