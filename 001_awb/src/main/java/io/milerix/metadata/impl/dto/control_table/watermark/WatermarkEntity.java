/*
 * Holds the watermark column of a source, the low and high values read in one run, and the job
 * start time; every field is text.
 */
package io.milerix.metadata.impl.dto.control_table.watermark;

/**
 * The watermark range a source node read in one run.
 */
public class WatermarkEntity {

    private String watermarkColumn;
    /**
     * Both bounds are strings whatever the column's type, so any ordering between them is up to
     * the code that reads them.
     */
    private String lowWatermark;
    private String highWatermark;
    private String jobStartTimestamp;

    public String getWatermarkColumn() {
        return watermarkColumn;
    }

    public void setWatermarkColumn(String watermarkColumn) {
        this.watermarkColumn = watermarkColumn;
    }

    public String getLowWatermark() {
        return lowWatermark;
    }

    public void setLowWatermark(String lowWatermark) {
        this.lowWatermark = lowWatermark;
    }

    public String getHighWatermark() {
        return highWatermark;
    }

    public void setHighWatermark(String highWatermark) {
        this.highWatermark = highWatermark;
    }

    public String getJobStartTimestamp() {
        return jobStartTimestamp;
    }

    public void setJobStartTimestamp(String jobStartTimestamp) {
        this.jobStartTimestamp = jobStartTimestamp;
    }
}
