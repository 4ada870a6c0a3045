package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.control_table.ControlTableEntity;

import java.util.List;

/**
 * Control records of batch runs. The pipeline id is stored as an ObjectId, the form the records
 * are queried with.
 */
public class ControlTableDAO extends DocumentDAO {

    public ControlTableDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    /**
     * The records of a pipeline's runs of one job type, the latest first.
     */
    public List<ControlTableEntity> getAndSort(String pipelineId, String jobType) {
        // Goes through toIdValue because save stores the pipeline id in that form. A plain string
        // would match no record.
        BasicDBObject query = new BasicDBObject(ControlTableEntity.PIPELINE_ID_KEY, toIdValue(pipelineId))
                .append(ControlTableEntity.JOB_TYPE_KEY, jobType);
        // A sort value of -1 orders end dates descending, so the latest run comes first.
        BasicDBObject latestFirst = new BasicDBObject(ControlTableEntity.END_DATE_KEY, -1);
        return toEntities(metaDataService.findAndSort(collectionName, query, latestFirst), ControlTableEntity.class);
    }

    public void save(ControlTableEntity controlRecord) {
        BasicDBObject document = toDocument(controlRecord);
        document.put(ControlTableEntity.PIPELINE_ID_KEY, toIdValue(controlRecord.getPipelineId()));
        // An insert, so each save adds a new record and never replaces one.
        metaDataService.insert(collectionName, document);
    }

    /**
     * Removes every record of the pipeline.
     */
    public void remove(String pipelineId) {
        // Matches on the pipeline id alone, so records of every job type are removed.
        metaDataService.remove(collectionName, new BasicDBObject(ControlTableEntity.PIPELINE_ID_KEY, toIdValue(pipelineId)));
    }
}
