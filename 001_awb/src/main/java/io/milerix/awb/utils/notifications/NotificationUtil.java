/*
 * Builds notification events for pipeline jobs and sends them to the notification service, whose
 * host and port come from JobConf. Each type-specific publisher assembles a Summary, usually with
 * PipelineMetrics whose targets come from metastore record counts or from a table list. It then
 * wraps that Summary with message text in an EventMessage and hands it to the core publishEvent.
 * The core method creates a fresh client on each call, and it logs failures from client creation
 * or sending as warnings instead of throwing them.
 */
package io.milerix.awb.utils.notifications;

import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventType;
import io.milerix.platform.notification.common.client.NotificationClient;
import io.milerix.platform.notification.common.client.NotificationClientConfig;
import io.milerix.platform.notification.common.model.EventEntity;
import io.milerix.platform.notification.common.model.EventMessage;
import io.milerix.platform.notification.common.model.JobStatus;
import io.milerix.platform.notification.common.model.NotificationEvent;
import io.milerix.platform.notification.common.model.message.PipelineMetrics;
import io.milerix.platform.notification.common.model.message.Summary;
import io.milerix.platform.notification.common.model.message.transformation.SchemaChangeSummary;
import io.milerix.platform.notification.common.model.message.transformation.TargetSummary;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtil {
    private static Logger LOGGER = LoggerFactory.getLogger(NotificationUtil.class);

    public static void publishEvent(String jobId, String entityId, EntityType entityType, EntityJobType entityJobType, JobStatus jobStatus, EventMessage eventMessage, String delegationToken) {
        String notificationHost = JobConf.getInstance().getNotificationServiceHost();
        Integer notificationPort = JobConf.getInstance().getNotificationServicePort();

        // The config and the entity are built outside the try, so a failure here reaches the
        // caller; only client creation and sending are caught.
        NotificationClientConfig config = new NotificationClientConfig().setHostName(notificationHost).setPort(notificationPort);
        EventEntity eventEntity = new EventEntity();
        eventEntity.setJobStatus(jobStatus);
        eventEntity.setType(entityType);
        eventEntity.setJobType(entityJobType);
        eventEntity.setId(entityId);
        try {
            NotificationClient client = new NotificationClient(config);
            client.addAuthToken(delegationToken);

            NotificationEvent event = new NotificationEvent();
            // The event id is the entity id and the event's creator is the job id, so all events
            // for one entity share an id.
            event.setId(entityId);
            event.setEventType(EventType.NOTIFICATION);
            event.setEventEntity(eventEntity);
            event.setMessage(eventMessage);
            event.setCreatedAt(new Date());

            event.setCreatedBy(jobId);

            // Logged before sending, so the event is recorded even when the send then fails.
            LOGGER.info("publishing event: {}", event.toString());
            client.publishEvent(event);
        } catch (Exception e) {
            LOGGER.warn("Failed to publish event, Exception: {}", AwbUtil.getErrorMessage(e));
        }
    }

    public static void publishEvent(String jobId, String entityId, String entityName, EntityType entityType, EntityJobType entityJobType, JobStatus jobStatus, String message, String delegationToken) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.setText(message);
        // The summary reports SUCCESS only for SUCCESS; any other job status becomes FAILED there,
        // while the event entity keeps the original status.
        eventMessage.setSummary(getSummaryObject(jobId, entityId, entityName, (jobStatus == JobStatus.SUCCESS), entityJobType));

        publishEvent(jobId, entityId, entityType, entityJobType, jobStatus, eventMessage, delegationToken);
    }

    public static void publishPipelineBuildEvent(String jobId, String entityId, String entityName, EntityType entityType, EntityJobType entityJobType, JobStatus jobStatus, String message, String delegationToken) {
        // The summary's job name is pipeline_build whatever entityJobType is passed; the passed
        // type is used only on the event entity.
        Summary summary = getSummaryObject(jobId, entityId, entityName, (jobStatus == JobStatus.SUCCESS),EntityJobType.pipeline_build);
        PipelineMetrics metrics = new PipelineMetrics();
        metrics.setJobType(EntityJobType.pipeline_build);
        // Targets and their record counts are looked up through the metastore for this entity id.
        addTargetToSummary(entityId, metrics);
        metrics.setVerboseSummary();
        summary.setMetrics(metrics);

        publishEvent(jobId, entityId, entityType, entityJobType, jobStatus, NotificationUtil.generateEventMessage(message, summary), delegationToken);

    }

    public static void publishSchemaChangeEvent(String jobId, String entityId, String entityName, EntityType entityType, SchemaChangeSummary schemaChangeSummary, String delegationToken) {
        // A schema "sales" and a table "orders" give the message "Schema has changed for the
        // pipeline target sales.orders".
        String tableNames = String.format("%s.%s",schemaChangeSummary.getSchemaName(), schemaChangeSummary.getTableName());
        String message = String.format("Schema has changed for the pipeline target %s", tableNames);

        Summary summary = getSummaryObject(jobId, entityId, entityName, true,EntityJobType.pipeline_build);
        PipelineMetrics metrics = new PipelineMetrics();
        // The one schema change summary is the only entry in the schema change list, and no
        // record-count targets are added.
        metrics.getSchemaChangeTargetList().addAll(Lists.newArrayList(schemaChangeSummary));
        metrics.setJobType(EntityJobType.pipeline_build);
        metrics.setVerboseSummary();
        summary.setMetrics(metrics);

        // Always published as a successful schema_change job, although the summary is labelled
        // pipeline_build.
        publishEvent(jobId, entityId, entityType, EntityJobType.schema_change, JobStatus.SUCCESS, NotificationUtil.generateEventMessage(message, summary), delegationToken);
    }

    public static void publishPipelineDeleteEvent(String jobId, String entityId, String entityName, EntityType entityType, EntityJobType entityJobType, JobStatus jobStatus, String delegationToken) {
        String eventMessage = String.format("Pipeline '%s' has been deleted successfully.\n", entityName);
        // The summary is built as a success and is then given the real job status below.
        Summary summary = createPipelineDeleteSummary(entityId,jobId, entityId, entityName, EntityType.pipeline, EntityJobType.delete_entity, JobStatus.SUCCESS, eventMessage);

        summary.setJobStatus(jobStatus);
        publishEvent(jobId, entityId, entityType, entityJobType, jobStatus, generateEventMessage(eventMessage, summary), delegationToken);
    }
    
    /**
     * Summary fields come from entityId and entityName, while target record counts are looked up
     * by pipelineId; the summary's job type is always delete_entity and its status SUCCESS.
     */
    public static Summary createPipelineDeleteSummary(String pipelineId, String jobId, String entityId, String entityName, EntityType entityType, EntityJobType entityJobType, JobStatus
                                                      jobStatus, String message) {
        Summary summary = getSummaryObject(jobId, entityId, entityName, true, EntityJobType.delete_entity);
        PipelineMetrics metrics = new PipelineMetrics();
        metrics.setJobType(EntityJobType.delete_entity);
        metrics.setVerboseSummary();
        NotificationUtil.addTargetToSummary(pipelineId, metrics);
        summary.setMetrics(metrics);
        return summary;
    }

    public static void publishSampleDataEvent(String jobId, String entityId, String entityName, EntityType entityType, EntityJobType entityJobType, JobStatus jobStatus, String message, List<String> tableList, String delegationToken) {
        Summary summary = getSummaryObject(jobId, entityId, entityName, (jobStatus == JobStatus.SUCCESS), EntityJobType.generate_sample);
        PipelineMetrics metrics = new PipelineMetrics();
        metrics.setJobType(EntityJobType.generate_sample);
        metrics.setVerboseSummary();
        // Adds one TargetSummary per table name, in list order; an empty list gives no targets,
        // and a null list throws before anything is published.
        tableList.stream().forEach(i -> metrics.getTargetList().add(new TargetSummary(i)));
        summary.setMetrics(metrics);

        publishEvent(jobId, entityId, entityType, entityJobType, jobStatus, NotificationUtil.generateEventMessage(message, summary), delegationToken);
    }

    public static void addTargetToSummary(String pipelineId, PipelineMetrics metrics) {
        // Each map key is a pair of strings, and its two parts plus the count become one
        // TargetSummary, which is appended to whatever targets metrics already holds; an empty map
        // adds nothing.
        Map<ImmutablePair<String, String>, Long> recordCounts = AwbMetastoreUtil.fetchRecordCounts(pipelineId);
        for (Map.Entry<ImmutablePair<String, String>, Long> entry: recordCounts.entrySet()) {
            TargetSummary targetSummary = new TargetSummary(entry.getKey().getKey(), entry.getKey().getValue(), entry.getValue());
            metrics.getTargetList().add(targetSummary);
        }
    }

    /**
     * Used by every publisher except the message-text overload of publishEvent, which builds the
     * same object inline.
     */
    public static EventMessage generateEventMessage(String message, Summary summary) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.setText(message);
        eventMessage.setSummary(summary);
        return eventMessage;
    }

    /**
     * Shared by every publisher. The entity type is always pipeline whatever the caller's type,
     * the job name is the job type's toString, and AwbUtil derives the job URL from the entity id
     * and the job id.
     */
    public static Summary getSummaryObject(String jobId, String entityId, String entityName, boolean status, EntityJobType jobType) {
        Summary summary = new Summary();
        summary.setEntityId(entityId);
        summary.setEntityName(entityName);
        summary.setEntityType(EntityType.pipeline);
        summary.setJobName(jobType.toString());
        summary.setJobUrl(AwbUtil.getPipelineJobUrl(entityId, jobId));
        // A status of true maps to SUCCESS and false maps to FAILED; no other status comes out of
        // here.
        summary.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
        return summary;
    }
}
