/*
 * Records a notification about one pipeline in the metadata store.
 */
package io.milerix.awb.notification;

import io.milerix.metadata.impl.dto.notifications.Notification;
import io.milerix.metadata.impl.dto.pipelines.PipelineModelEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationHelper {

    /**
     * Loads the pipeline by entityId to copy its domain and name, so entityId must be a pipeline
     * id. The notification is stamped with the current time and lists that pipeline as its single
     * related entity before being saved through the notification DAO.
     */
    public static void sendNotification(Event event, EventMessage message, String entityId) {

        PipelineModelEntity pipelineEntity = MetadataAccessFactory.getPipeline().getOne(entityId);
        Notification notification = new Notification();
        notification.setEventType(event.getValue());
        notification.setMessageType(message.getValue());
        notification.setCreatedAt(new Date());
        notification.setDomainId(pipelineEntity.getDomainId());

        List<Notification.RelatedEntity> relatedEntities = new ArrayList<>();
        Notification.RelatedEntity entity = new Notification.RelatedEntity();
        entity.setEntityType(EntityType.pipeline.name());
        entity.setEntityName(pipelineEntity.getName());
        entity.setEntityId(entityId);
        relatedEntities.add(entity);

        notification.setRelatedEntities(relatedEntities);
        MetadataAccessFactory.getNotificationDAO().save(notification);
    }
}
