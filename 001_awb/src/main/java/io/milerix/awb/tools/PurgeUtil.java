/*
 * Purges a pipeline and its related metadata: deleteEntity runs deletePipeline for the id given at
 * construction and logs any exception instead of throwing it. deletePipeline removes the pipeline
 * id from a series of metadata stores and drops it from its domain's recently used list. It then
 * deletes its jobs with their summaries and log files, deletes interactive job log files and
 * removes the pipeline record. Last, it disables two scheduler entries over HTTP. The steps run in
 * sequence with no rollback, so a failure leaves every earlier removal in place.
 */
package io.milerix.awb.tools;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.utils.Util;
import io.milerix.metadata.impl.dto.domains.DomainEntity;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.pipelines.PipelineModelEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityJobType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(PurgeUtil.class.getName());
    private String entityId;
    private boolean purgeMetaData;

    public PurgeUtil(String entityId, boolean purgeMetaData) {
        this.entityId = entityId;
        this.purgeMetaData = purgeMetaData;
    }

    /**
     * Any exception, including the RuntimeException wrapping a log file IOException, stops the
     * purge at that step and is only logged here, so the caller cannot tell whether the purge
     * finished.
     */
    public void deleteEntity() {
        try {
            deletePipeline(entityId);
        } catch (Exception e) {
            LOGGER.error("Exception while deleting entity", e);
        }
    }

    public void deletePipeline(String pipelineId) {
        LOGGER.info("Clearing from Mongo pipeline collection:");
        MetadataAccessFactory.getPipelineProperties().remove(pipelineId);
        MetadataAccessFactory.getPipelineVersionsDAO().remove(pipelineId);
        MetadataAccessFactory.getPipelineAuditLogDAO().remove(pipelineId);
        MetadataAccessFactory.getPipelineVersionAuditLogDAO().remove(pipelineId);
        MetadataAccessFactory.getPipelineLockDAO().remove(pipelineId);
        MetadataAccessFactory.getPipelineVersionLockDAO().remove(pipelineId);
        MetadataAccessFactory.getMetricsTablePipelineLoadDAO().remove(pipelineId);
        MetadataAccessFactory.getEntityConfigsDAO().remove(pipelineId);
        MetadataAccessFactory.getAccessLogDAO().remove(pipelineId);

        //remove from recently used
        PipelineModelEntity pipelineModelEntity = MetadataAccessFactory.getPipeline().getOne(pipelineId);
        // The pipeline record is read before it is removed further down, because its domain id is
        // needed to update that domain's recently used list.
        String domainId = pipelineModelEntity.getDomainId();
        removeFromRecentlyUsedEntitiesList(domainId, pipelineId);

        //Clear from job collection
        deleteJobs(pipelineId);

        // delete datafabric interactive job logs
        deleteDFInteractiveJobLogs(pipelineId);

        // This runs only after jobs and log files are gone, so an exception from file deletion
        // above leaves the pipeline record in place.
        MetadataAccessFactory.getPipeline().remove(pipelineId);

        // Schedule ids come from the entityId field, not the pipelineId argument: entityId "p1"
        // gives "pipeline-build:p1" and "data-expiry:p1". Both calls share one try, so if the
        // first throws, the second schedule is left alone, and the error is logged only at debug
        // level.
        try {
            deleteScheduledJob(String.format("pipeline-build:%s", entityId));
            deleteScheduledJob(String.format("data-expiry:%s", entityId));
        }
        catch (Exception ex) {
            LOGGER.debug("Exception while deleting schedules for pipeline entity {}", entityId);
            LOGGER.debug("Exception: ", ex);
        }
    }

    /**
     * Keeps the last entry whose id matches and removes it after the loop, so the list is not
     * changed while it is iterated. The domain is written back only when a match was found, and a
     * null list leaves it untouched.
     */
    private void removeFromRecentlyUsedEntitiesList(String domainId, String entityId) {
        DomainEntity domainEntity = MetadataAccessFactory.getDomain().getOne(domainId);
        if (domainEntity.getRecentlyUsedEntities() != null) {
            DomainEntity.Entity entityToRemove = null;
            for (DomainEntity.Entity entity : domainEntity.getRecentlyUsedEntities()) {
                if (entity.getEntityId() != null && entity.getEntityId().equals(entityId)) {
                    entityToRemove = entity;
                }
            }
            if (entityToRemove != null) {
                domainEntity.getRecentlyUsedEntities().remove(entityToRemove);
                MetadataAccessFactory.getDomain().update(domainEntity);
            }
        }
    }

    /**
     * Finds jobs by their entityId field. Jobs of type delete_entity are kept, and every other job
     * loses its summary, its record and its batch log files, in that order.
     */
    private void deleteJobs(String entityId) {
        LOGGER.info("Deleting jobs for the pipeline id " + entityId);
        JSONObject query = new JSONObject();
        query.put("entityId", entityId);
        final List<JobEntity> jobEntityList = MetadataAccessFactory.getJob().get(query);
        if (jobEntityList != null) {
            for (JobEntity jobEntity : jobEntityList) {
                if (!EntityJobType.delete_entity.name().equals(jobEntity.getJobType())) {
                    final String jobId = jobEntity.getId();
                    MetadataAccessFactory.getJobSummaryDAO().remove(jobId);
                    MetadataAccessFactory.getJob().remove(jobEntity);
                    deleteBatchJobLogs(jobId);
                }
            }
        }
    }

    private void deleteDFInteractiveJobLogs(String pipelineId) {
        String interactiveJobLogBasePath = PipelineUtil.getDfInteractiveJobLogBasePath();
        // The pattern is a regular expression with the id inserted as is: pipeline id "p1" gives
        // "job_.*p1.*$", passed along with the interactive log base path.
        deleteFiles(interactiveJobLogBasePath, String.format("job_.*%s.*$", pipelineId));
    }

    private void deleteBatchJobLogs(String jobId) {
        String jobLogBasePath = PipelineUtil.getJobLogBasePath();
        deleteFiles(jobLogBasePath, String.format("job_.*%s.*$", jobId));
    }

    /**
     * Wrapping the IOException in an unchecked exception aborts deletePipeline at the current
     * step.
     */
    private void deleteFiles(String basePath, String matchingPattern) {
        try {
            Util.removeFilesMatchingPattern(basePath, matchingPattern);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Disables a schedule by POSTing to the scheduler's submit endpoint with
     * schedule_status=disabled and the id as query parameters. No request body is written, and the
     * call to getResponseCode is what sends the request.
     */
    private void deleteScheduledJob(String scheduleId) {
        try {
            LOGGER.info("Deleting scheduled jobs: {}", scheduleId);
            String schedulerHost = JobConf.getInstance().getSchedulerHost();
            int schedulerPort = JobConf.getInstance().getSchedulerPort();
            URL url = new URL("http://"+schedulerHost+":"+schedulerPort+"/api/v1/scheduler/submit/?schedule_status=disabled&schedule_id="+ scheduleId);
            LOGGER.info("Scheduler url : {}", url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            int responseCode = conn.getResponseCode();
            LOGGER.info("Request's Response Code :: {}", responseCode);

            // Non-200 codes, and a JSON reply without a non-null "result" key, are only logged.
            // Only exceptions such as connection errors, parse errors or a body that is not a JSON
            // object reach the catch and are rethrown.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Resources close in reverse order, so disconnect runs before the reader is
                // closed.
                try (
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        AutoCloseable connectionCloser = conn::disconnect
                ) {
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    LOGGER.info(response.toString());

                    JSONParser jsonParser = new JSONParser();
                    JSONObject jsonResponse = (JSONObject) jsonParser.parse(response.toString());

                    if (jsonResponse == null || jsonResponse.get("result") == null) {
                        LOGGER.error("Failed to delete schedule: {}", scheduleId);
                    }
                    else {
                        LOGGER.info("Successfully deleted schedule: {}", scheduleId);
                    }
                }
            }
            else {
                LOGGER.error("Failed to delete schedule: {}", scheduleId);
                conn.disconnect();
            }
        }
        catch (Exception e) {
            LOGGER.error("Failed to delete scheduled job. ", e);
            throw new RuntimeException(e);
        }
    }
}
