/*
 * Holds the host name and port of the notification service; both setters return the same instance,
 * so the two calls can be chained.
 */
package io.milerix.platform.notification.common.client;

/**
 * Address of the notification service.
 */
public class NotificationClientConfig {

    private String hostName;
    private Integer port;

    public String getHostName() {
        return hostName;
    }

    public NotificationClientConfig setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public NotificationClientConfig setPort(Integer port) {
        this.port = port;
        return this;
    }
}
