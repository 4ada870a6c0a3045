package io.milerix.platform.common.event;

/**
 * Kind of event published to the notification service.
 */
public enum EventType {
    NOTIFICATION
}
