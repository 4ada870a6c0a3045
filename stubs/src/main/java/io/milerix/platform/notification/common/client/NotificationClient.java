// Stand-in for the notification service, which can't be had here: the events are logged and
// recorded in this process instead of being sent.
package io.milerix.platform.notification.common.client;

import io.milerix.platform.notification.common.model.NotificationEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationClient.class);

    private static final List<NotificationEvent> SENT_EVENTS = Collections.synchronizedList(new ArrayList<>());

    private final NotificationClientConfig config;

    public NotificationClient(NotificationClientConfig config) {
        this.config = config;
    }

    public void addAuthToken(String authToken) {
    }

    public void publishEvent(NotificationEvent event) {
        LOGGER.info("Notification for {}:{}: {}", config.getHostName(), config.getPort(), event);
        SENT_EVENTS.add(event);
    }

    /**
     * The events published so far in this process.
     */
    public static List<NotificationEvent> getSentEvents() {
        return SENT_EVENTS;
    }
}
