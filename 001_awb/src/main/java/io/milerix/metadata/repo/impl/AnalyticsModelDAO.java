/*
 * Reads and writes model documents of one collection through DocumentDAO's find, findOne,
 * saveDocument and removeDocument, querying by pipeline id, node id or document id. Unlike
 * ControlTableDAO, the pipeline id is queried as given, not passed through toIdValue.
 */
package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.analytics_model.AnalyticsModelEntity;

import java.util.List;

/**
 * Models exported by the analytics nodes of pipelines.
 */
public class AnalyticsModelDAO extends DocumentDAO {

    public AnalyticsModelDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    /**
     * The models of a pipeline.
     */
    public List<AnalyticsModelEntity> get(String pipelineId) {
        return find(new BasicDBObject(AnalyticsModelEntity.PIPELINE_ID_KEY, pipelineId), AnalyticsModelEntity.class);
    }

    public AnalyticsModelEntity getOne(String modelId) {
        return findOne(byId(modelId), AnalyticsModelEntity.class);
    }

    /**
     * The model exported by a node of a pipeline, or null.
     */
    public AnalyticsModelEntity getOne(String pipelineId, String nodeId) {
        // Both keys must match; a model stored for the same pipeline under another node is not
        // returned.
        return findOne(new BasicDBObject(AnalyticsModelEntity.PIPELINE_ID_KEY, pipelineId)
                .append(AnalyticsModelEntity.NODE_ID_KEY, nodeId), AnalyticsModelEntity.class);
    }

    public void save(AnalyticsModelEntity model) {
        saveDocument(model);
    }

    public void remove(AnalyticsModelEntity model) {
        removeDocument(model);
    }
}
