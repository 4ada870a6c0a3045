/*
 * A mutable bean for one notification event: its id and event type, the entity it concerns, its
 * message, and its creation time and author. Its toString serializes the whole bean, including the
 * nested entity and message, through Jackson. Logging the event or concatenating it into a string
 * therefore produces JSON.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.platform.common.event.EventType;

import java.util.Date;

/**
 * An event published to the notification service.
 */
public class NotificationEvent {

    private String id;
    private EventType eventType;
    private EventEntity eventEntity;
    private EventMessage message;
    private Date createdAt;
    private String createdBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public EventEntity getEventEntity() {
        return eventEntity;
    }

    public void setEventEntity(EventEntity eventEntity) {
        this.eventEntity = eventEntity;
    }

    public EventMessage getMessage() {
        return message;
    }

    public void setMessage(EventMessage message) {
        this.message = message;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * The event as JSON, the form in which it is sent.
     */
    @Override
    public String toString() {
        try {
            // A new mapper is built on each call. Jackson reads the getters, so any getter added
            // to this class also appears in the JSON. createdAt is written in Jackson's default
            // date form, epoch milliseconds.
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // toString cannot declare the checked exception, so a serialization failure surfaces
            // as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
