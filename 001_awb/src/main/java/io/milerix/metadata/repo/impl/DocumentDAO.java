package io.milerix.metadata.repo.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.metadata.MetaDataService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.BSONObject;
import org.bson.types.ObjectId;

/**
 * Base of the DAOs: each works on one collection of the MetaDataService and maps its documents to
 * and from entities field by field, leaving null fields out. The document id "_id" is an ObjectId
 * in the store and its hex string in the entities.
 */
public abstract class DocumentDAO {

    /**
     * Key of the document id in every collection; the id is an ObjectId in the store and a hex
     * string in the entities.
     */
    protected static final String ID_KEY = "_id";

    /**
     * Reads and writes entity fields of any visibility and ignores getters and setters. Null
     * fields are left out of documents, and document keys an entity lacks are skipped on read. The
     * mapper is shared by all DAOs and is not changed after this point.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected final MetaDataService metaDataService;

    protected final String collectionName;

    protected DocumentDAO(MetaDataService metaDataService, String collectionName) {
        this.metaDataService = metaDataService;
        this.collectionName = collectionName;
    }

    /**
     * A 24-digit hex id is stored as an ObjectId; any other value is kept as it is.
     */
    protected static Object toIdValue(String id) {
        // A null id stays null.
        return id != null && ObjectId.isValid(id) ? new ObjectId(id) : id;
    }

    protected static BasicDBObject byId(String id) {
        return new BasicDBObject(ID_KEY, toIdValue(id));
    }

    protected BasicDBObject toDocument(Object entity) {
        // The map keeps the entity's field names as document keys. A String id is turned back into
        // an ObjectId below so it matches the stored "_id".
        BasicDBObject document = new BasicDBObject(MAPPER.convertValue(entity, Map.class));
        if (document.get(ID_KEY) instanceof String) {
            document.put(ID_KEY, toIdValue(document.getString(ID_KEY)));
        }
        return document;
    }

    protected <T> T toEntity(Object document, Class<T> type) {
        // plain() turns every ObjectId into hex first, so String id fields can take it.
        return document == null ? null : MAPPER.convertValue(plain(document), type);
    }

    protected <T> List<T> find(DBObject query, Class<T> type) {
        return toEntities(metaDataService.find(collectionName, query), type);
    }

    protected <T> List<T> toEntities(List<DBObject> documents, Class<T> type) {
        return documents.stream().map(document -> toEntity(document, type)).collect(Collectors.toList());
    }

    protected <T> T findOne(DBObject query, Class<T> type) {
        return toEntity(metaDataService.findOne(collectionName, query), type);
    }

    /**
     * Updates the stored document with the entity's id, or inserts the entity when there is none;
     * returns the id.
     */
    protected String saveDocument(Object entity) {
        BasicDBObject document = toDocument(entity);
        Object id = document.get(ID_KEY);
        // With an id but no stored document, the entity is inserted and keeps that id.
        if (id != null && mergeDocument(document, new BasicDBObject(ID_KEY, id))) {
            return id.toString();
        }
        // Returns whatever the service's insert returns for the new document.
        return metaDataService.insert(collectionName, document);
    }

    /**
     * Writes the set fields of the entity onto the stored document with its id; nothing happens
     * when there is no such document.
     */
    protected void updateDocument(Object entity) {
        BasicDBObject document = toDocument(entity);
        // An entity without an id gives the query {_id: null}.
        mergeDocument(document, new BasicDBObject(ID_KEY, document.get(ID_KEY)));
    }

    protected void removeDocument(Object entity) {
        metaDataService.remove(collectionName, new BasicDBObject(ID_KEY, toDocument(entity).get(ID_KEY)));
    }

    /**
     * Puts the given fields into the first document the query finds and keeps its other fields,
     * as a Mongo $set does, so a partly filled entity does not wipe the rest of the document.
     * Returns false when no document matches.
     */
    protected boolean mergeDocument(BasicDBObject fields, DBObject query) {
        // Only the first match is merged; other matches stay as they are.
        DBObject document = metaDataService.findOne(collectionName, query);
        if (document == null) {
            return false;
        }
        // The cast picks BSONObject.putAll, because a BasicDBObject is both a Map and a
        // BSONObject. Keys are replaced only at the top level, so a nested map field replaces the
        // whole stored subdocument.
        document.putAll((BSONObject) fields);
        // The update query uses the "_id" after the merge.
        metaDataService.update(collectionName, document, new BasicDBObject(ID_KEY, document.get(ID_KEY)));
        return true;
    }

    /**
     * Copies a document into plain maps and lists with every ObjectId as its hex string.
     */
    private static Object plain(Object value) {
        if (value instanceof ObjectId) {
            return ((ObjectId) value).toHexString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof List) {
            // BasicDBList is a List, so arrays of ObjectIds are converted as well.
            return ((List<?>) value).stream().map(DocumentDAO::plain).collect(Collectors.toList());
        }
        return value;
    }
}
