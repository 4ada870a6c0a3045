/*
 * Records one load of a target table: the job, pipeline and table it belongs to, the sync type,
 * the row count after the load, the date, and the rows deleted, inserted and updated. It has only
 * setters.
 */
package io.milerix.metadata.impl.dto.metrics;

import java.util.Date;

/**
 * The row counts of one load of a target table.
 */
public class TableMetrics {

    private String jobId;
    private String pipelineId;
    private String tableId;
    private String syncType;
    /**
     * A Long that stays null when no count is set, while the three row counters below are
     * primitives that start at 0.
     */
    private Long targetRowCount;
    private Date date;
    private long rowsDeleted;
    private long rowsInserted;
    private long rowsUpdated;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public void setTargetRowCount(Long targetRowCount) {
        this.targetRowCount = targetRowCount;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setRowsDeleted(long rowsDeleted) {
        this.rowsDeleted = rowsDeleted;
    }

    public void setRowsInserted(long rowsInserted) {
        this.rowsInserted = rowsInserted;
    }

    public void setRowsUpdated(long rowsUpdated) {
        this.rowsUpdated = rowsUpdated;
    }
}
