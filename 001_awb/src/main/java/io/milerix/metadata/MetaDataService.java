package io.milerix.metadata;

import com.mongodb.DBObject;

import java.util.List;

/**
 * Store of metadata documents grouped in named collections. Queries match documents whose values
 * equal those of the query object (nested keys written "a.b"); a null query matches every
 * document. Implementations are created by name with a (java.util.Properties) constructor.
 */
public interface MetaDataService {

    /**
     * Stores a new document and returns its id; a document without _id gets a new one.
     */
    String insert(String collectionName, DBObject dbObject);

    List<DBObject> find(String collectionName, DBObject searchQueryObject);

    /**
     * Like find, ordered on the first key of the sort object: 1 ascending, -1 descending.
     */
    List<DBObject> findAndSort(String collectionName, DBObject searchQueryObject, DBObject sortQueryObject);

    /**
     * When several documents match, this interface does not say which one is returned.
     */
    DBObject findOne(String collectionName, DBObject searchQueryObject);

    /**
     * Removes every matching document, not only the first, so a null query empties the collection.
     */
    void remove(String collectionName, DBObject searchQueryObject);

    /**
     * Replaces each matching document with newDBObject, keeping its _id.
     */
    void update(String collectionName, DBObject newDBObject, DBObject searchQueryObject);

    /**
     * Replaces the document with this id, or stores newDBObject under it when there is none.
     */
    void set(String collectionName, DBObject newDBObject, String documentId);

    /**
     * Boxed Long holding the number of matching documents; a null query counts every document.
     */
    Long count(String collectionName, DBObject searchQueryObject);
}
