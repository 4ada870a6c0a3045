package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.JobEntityType;
import io.milerix.metadata.impl.dto.job.params.BuildJobType;
import io.milerix.metadata.impl.dto.job.params.DeleteEntityParams;
import io.milerix.metadata.impl.dto.job.params.Params;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.impl.dto.job.params.SampleJobParams;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Job documents. The params of a job are read as the Params type of its job type.
 */
public class JobDAO extends DocumentDAO {

    private static final String PARAMS_KEY = "params";
    private static final String DELETE_ENTITY_JOB_TYPE = "delete_entity";

    public JobDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public JobEntity getOne(String jobId) {
        // Null when no job has this id.
        return toJob(metaDataService.findOne(collectionName, byId(jobId)));
    }

    /**
     * The jobs whose fields equal those of the query, e.g. {"entityId": pipelineId}.
     */
    public List<JobEntity> get(Map<String, Object> query) {
        return metaDataService.find(collectionName, new BasicDBObject(query)).stream()
                .map(this::toJob).collect(Collectors.toList());
    }

    /**
     * Stores a new job and returns its id.
     */
    public String save(JobEntity job) {
        return saveDocument(job);
    }

    /**
     * Writes only the fields set on the entity onto the stored job with its id, so a caller may
     * pass an entity holding just the id and the fields it changes.
     */
    public void update(JobEntity job) {
        updateDocument(job);
    }

    public void remove(JobEntity job) {
        removeDocument(job);
    }

    private JobEntity toJob(DBObject document) {
        if (document == null) {
            return null;
        }
        // The copy keeps the removal below from changing the fetched document.
        BasicDBObject fields = new BasicDBObject(document.toMap());
        // Params are taken out before mapping because their class depends on the job type, which
        // is known only once the rest is mapped. Absent params give null.
        Object params = fields.remove(PARAMS_KEY);
        JobEntity job = toEntity(fields, JobEntity.class);
        job.setParams(toEntity(params, paramsType(job.getJobType())));
        return job;
    }

    /**
     * A null or unrecognised job type falls through to PipelineParams.
     */
    private static Class<? extends Params> paramsType(String jobType) {
        if (BuildJobType.GENERATE_SAMPLE.toString().equals(jobType) || JobEntityType.JOB_GENERATE_CACHE.toString().equals(jobType)) {
            return SampleJobParams.class;
        }
        if (DELETE_ENTITY_JOB_TYPE.equals(jobType)) {
            return DeleteEntityParams.class;
        }
        return PipelineParams.class;
    }
}
