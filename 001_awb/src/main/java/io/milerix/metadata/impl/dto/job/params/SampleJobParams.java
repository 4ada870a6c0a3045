package io.milerix.metadata.impl.dto.job.params;

import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;

import java.util.List;

/**
 * Parameters of sampling and cache jobs: the tables to work on.
 */
public class SampleJobParams extends Params {

    /**
     * The same list object goes in and comes out; it is null when the job names no tables.
     */
    private List<PipelineTableEntity> tables;

    public List<PipelineTableEntity> getTables() {
        return tables;
    }

    public void setTables(List<PipelineTableEntity> tables) {
        this.tables = tables;
    }
}
