/*
 * Abstract end vertex of the pipeline that loads data into a schema and table; subclasses choose
 * the sync mode, the audit columns and the row-count update, and it is never injected.
 */
package io.milerix.awb.pipeline.dto;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.pipeline.EndVertex;

public abstract class LoadTarget extends PipelineNode implements EndVertex {
  public enum SyncMode {
    OVERWRITE,
    APPEND,
    MERGE
  }

  public abstract String getSchemaName();

  public abstract String getTableName();

  @Override
  public boolean isInjected() {
    return false;
  }

  public abstract SyncMode getSyncMode();

  public abstract boolean addAuditColumns();

  public abstract boolean updateRowCount(JobContext jobContext);
}
