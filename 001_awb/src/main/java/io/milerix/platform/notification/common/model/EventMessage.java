/*
 * A mutable bean pairing an event's free text with the structured job Summary; both fields start
 * null.
 */
package io.milerix.platform.notification.common.model;

import io.milerix.platform.notification.common.model.message.Summary;

/**
 * Text and job summary of a notification event.
 */
public class EventMessage {

    private String text;
    /**
     * Carries the job details next to the text.
     */
    private Summary summary;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }
}
