/*
 * Stores notification documents; save merges the non-null fields into the document whose id is
 * already stored, and otherwise inserts a new one.
 */
package io.milerix.metadata.repo.impl;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.notifications.Notification;

public class NotificationDAO extends DocumentDAO {

    public NotificationDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public void save(Notification notification) {
        saveDocument(notification);
    }
}
