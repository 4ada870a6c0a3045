/*
 * Counts the pending change documents stored for a table.
 */
package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.metadata.MetaDataService;

/**
 * Change records of tables not yet merged into them.
 */
public class PendingCDCDAO extends DocumentDAO {

    private static final String TABLE_ID_KEY = "tableId";

    public PendingCDCDAO(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    public long count(String tableId) {
        // Matches tableId against the string as passed; unlike byId, no ObjectId conversion is
        // applied to it.
        return metaDataService.count(collectionName, new BasicDBObject(TABLE_ID_KEY, tableId));
    }
}
