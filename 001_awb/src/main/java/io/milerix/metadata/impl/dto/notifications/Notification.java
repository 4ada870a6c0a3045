/*
 * Holds one notification: its event and message types, the domain it is shown in, when it was
 * created, and the entities it concerns, each named by type, name and id. Both this class and its
 * nested class have only setters.
 */
package io.milerix.metadata.impl.dto.notifications;

import java.util.Date;
import java.util.List;

/**
 * A notification shown to the users of a domain.
 */
public class Notification {

    private String eventType;
    private String messageType;
    private String domainId;
    private Date createdAt;
    /**
     * Stored as the caller's list itself, so changes made to that list after the setter call show
     * here.
     */
    private List<RelatedEntity> relatedEntities;

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setRelatedEntities(List<RelatedEntity> relatedEntities) {
        this.relatedEntities = relatedEntities;
    }

    /**
     * An entity the notification is about.
     */
    public static class RelatedEntity {

        private String entityType;
        private String entityName;
        private String entityId;

        public void setEntityType(String entityType) {
            this.entityType = entityType;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }
    }
}
