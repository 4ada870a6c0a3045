/*
 * Adds to the shared job parameters the pipeline JSON, the ML engine, the pipeline parameters as
 * name and value pairs, and the target tables with their export configurations; all four are
 * read-only here.
 */
package io.milerix.metadata.impl.dto.job.params;

import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;
import io.milerix.metadata.impl.dto.job.export.ExportEntity;

import java.util.List;

/**
 * Parameters of pipeline_build and pipeline_metadata jobs; model is the pipeline JSON.
 */
public class PipelineParams extends Params {

    private String model;
    private String mlEngine;
    private List<KVPair> pipelineParameters;
    private List<ExportEntity> targetTables;

    public String getModel() {
        return model;
    }

    public String getMlEngine() {
        return mlEngine;
    }

    public List<KVPair> getPipelineParameters() {
        return pipelineParameters;
    }

    public List<ExportEntity> getTargetTables() {
        return targetTables;
    }
}
