/*
 * Holds the settings that every job type shares: batch engine, deploy mode, cluster template and
 * entity configs, each stored as given.
 */
package io.milerix.metadata.impl.dto.job.params;

import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;

import java.util.List;

/**
 * Parameters of a job document; the subclass follows the job type.
 */
public abstract class Params {

    private String batchEngine;
    /**
     * Has a getter but no setter in this class.
     */
    private String deployMode;
    /**
     * Typed Object, so the template can be any structure and is returned unchanged.
     */
    private Object clusterTemplate;
    private List<KVPair> entityConfigs;

    public String getBatchEngine() {
        return batchEngine;
    }

    public void setBatchEngine(String batchEngine) {
        this.batchEngine = batchEngine;
    }

    public String getDeployMode() {
        return deployMode;
    }

    public Object getClusterTemplate() {
        return clusterTemplate;
    }

    public void setClusterTemplate(Object clusterTemplate) {
        this.clusterTemplate = clusterTemplate;
    }

    public List<KVPair> getEntityConfigs() {
        return entityConfigs;
    }

    public void setEntityConfigs(List<KVPair> entityConfigs) {
        this.entityConfigs = entityConfigs;
    }
}
