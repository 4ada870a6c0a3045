/*
 * Single event category; its value string becomes the event type of saved notifications.
 */
package io.milerix.awb.notification;

public enum Event {

    SYSTEM("system_event");

    private String value;

    Event(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
