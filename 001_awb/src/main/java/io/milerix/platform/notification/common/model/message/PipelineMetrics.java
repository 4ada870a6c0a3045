package io.milerix.platform.notification.common.model.message;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.notification.common.model.message.transformation.SchemaChangeSummary;
import io.milerix.platform.notification.common.model.message.transformation.TargetSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-target figures of a pipeline job; the target lists are filled in place by the caller.
 */
public class PipelineMetrics {

    private EntityJobType jobType;
    private boolean verboseSummary;
    /**
     * The lists are final and never replaced, and the getters return them live. They are empty,
     * never null, until the caller adds to them.
     */
    private final List<TargetSummary> targetList = new ArrayList<>();
    private final List<SchemaChangeSummary> schemaChangeTargetList = new ArrayList<>();

    public EntityJobType getJobType() {
        return jobType;
    }

    public void setJobType(EntityJobType jobType) {
        this.jobType = jobType;
    }

    public boolean isVerboseSummary() {
        return verboseSummary;
    }

    /**
     * Asks for the per-target details to be shown in the notification.
     */
    public void setVerboseSummary() {
        // The flag only ever turns on; once set, it cannot be cleared back to false.
        this.verboseSummary = true;
    }

    public List<TargetSummary> getTargetList() {
        return targetList;
    }

    public List<SchemaChangeSummary> getSchemaChangeTargetList() {
        return schemaChangeTargetList;
    }
}
