/*
 * Carries per-run audit state: watermarks taken from the last successful control record,
 * checkpoints taken from a failed one, and a checksum of the pipeline DAG.
 */
package io.milerix.awb.context;

import io.milerix.metadata.impl.dto.control_table.ControlTableEntity;
import io.milerix.metadata.impl.dto.control_table.watermark.WatermarkEntity;
import io.milerix.metadata.impl.dto.pipeline_properties.nodes.NodeProperties;

import java.util.Map;

public class AuditControlContext {

    private Map<String, WatermarkEntity> watermarkProperties;
    private Map<String, NodeProperties> checkpointProperties;
    private long pipelineDagChecksum;

    public Map<String, WatermarkEntity> getWatermarkProperties() {
        return watermarkProperties;
    }

    /**
     * A null record leaves any previously loaded watermarks in place, so the getter stays null
     * until a non-null record is loaded.
     */
    public void loadWatermarks(ControlTableEntity successControlRecord) {
        if (successControlRecord != null) {
            this.watermarkProperties = successControlRecord.getWatermarks();
        }
    }

    public Map<String, NodeProperties> getCheckpointProperties() {
        return checkpointProperties;
    }

    public void loadCheckpoints(ControlTableEntity failedControlRecord) {
        if (failedControlRecord != null) {
            this.checkpointProperties = failedControlRecord.getCheckpoints();
        }
    }

    /**
     * Updates are dropped when no checkpoints were loaded. Otherwise the entry is written into the
     * map obtained from the failed record, replacing any earlier value for the same node id.
     */
    public void updateTargetCheckpoint(String nodeId, NodeProperties checkpoint) {
        if(checkpointProperties != null) {
            checkpointProperties.put(nodeId, checkpoint);
        }
    }

    public long getPipelineDagChecksum() {
        return pipelineDagChecksum;
    }

    public void setPipelineDagChecksum(long pipelineDagChecksum) {
        this.pipelineDagChecksum = pipelineDagChecksum;
    }
}
