/*
 * Stores documents as JSON files on a file system, with one directory per collection under a
 * configured base location and one file per document, named by the document's hex ObjectId plus
 * ".json". Every query lists and parses all files in a collection directory, then keeps those
 * whose values equal each query key; a key may be a dot-separated path into nested maps. Most
 * public methods lock on the file system object, so stores that share that object serialize
 * against each other. An update deletes each matching file and re-inserts the new object under the
 * old id.
 */
package io.milerix.awb.metadata;

import com.google.common.base.Preconditions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.utils.Util;
import io.milerix.metadata.MetaDataService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class FileMetadataStore implements MetaDataService {

    /**
     * Key that holds a document's id; insert casts its value to ObjectId, so any other type fails
     * with ClassCastException.
     */
    public static final String ID_KEY = "_id";

    /**
     * Root directory; each collection is a direct subdirectory of it.
     */
    private String fileStoreBaseLocation;

    private IWFileSystem fs;

    /**
     * Appended to the hex id to form the file name, so id h is stored as h + ".json".
     */
    private String documentFileExtension = ".json";

    /**
     * FileStore:
     * configFolder
     * collection1/
     * document1.json
     * collection2/
     * document3.json
     */
    public FileMetadataStore(Properties fileStoreConf) {
        // The "file_store_location" property is required; checkNotNull throws NullPointerException
        // when it is absent, before any file system is created.
        this.fileStoreBaseLocation = fileStoreConf.getProperty("file_store_location");
        Preconditions.checkNotNull(fileStoreBaseLocation, "File store location can not be null");
        this.fs = FileSystemFactory.getFileSystem(fileStoreBaseLocation);
    }

    /**
     * Because every locking method synchronizes on fs, stores built on the same instance never run
     * their file operations at the same time.
     */
    public FileMetadataStore(Properties fileStoreConf, IWFileSystem fs) {
        this.fileStoreBaseLocation = fileStoreConf.getProperty("file_store_location");
        Preconditions.checkNotNull(fileStoreBaseLocation, "File store location can not be null");
        // Some times a consumer may share same fs object among different classes.
        this.fs = fs;
    }

    public String insert(String collectionName, DBObject dbObject) {
        // Holding the lock keeps the existence check and the write from interleaving with other
        // operations on the same file system.
        synchronized (fs) {
            try {
                Preconditions.checkNotNull(dbObject, "Document can not be null");
                createCollectionIfNotExists(collectionName);

                // A document without an id gets a new ObjectId; a caller-supplied id is kept.
                if (dbObject.get(ID_KEY) == null) {
                    dbObject.put(ID_KEY, new ObjectId(Util.generateAndGetRandomId()));
                }
                String documentId = ((ObjectId) dbObject.get(ID_KEY)).toHexString();
                // Duplicate ids are rejected rather than overwritten, which is why update deletes
                // the old file before re-inserting.
                if (checkIfDocumentExists(collectionName, documentId)) {
                    throw new IllegalArgumentException(String.format("Document already exists. Collection name : %s , Document id %s", collectionName, documentId));
                }
                String documentFilePath = getDocumentFilePath(collectionName, documentId);
                String documentJson = toJson(dbObject);
                fs.write(documentFilePath, documentJson);
                return documentId;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public List<DBObject> find(String collectionName, DBObject searchQueryObject) {
        synchronized (fs) {

            // If searchObject is null it returns all the records
            List<DBObject> result = new ArrayList<>();
            try {
                if (checkIfCollectionExists(collectionName)) {
                    // TODO call listFiles only with extensionFiltering
                    List<String> documentFiles = fs.listFiles(getCollectionPath(collectionName));
                    if (documentFiles != null) {
                        for (String documentFile : documentFiles) {
                            String documentJson = fs.readFileToString(documentFile);
                            DBObject dbObject = toDBObject(documentJson);
                            if (containsSearchObject(dbObject, searchQueryObject)) {
                                result.add(dbObject);
                            }
                        }
                    }
                }
                return result;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sorting happens after find returns, outside the lock. For example, sort {"age": -1} orders
     * by age descending, and a null or empty sort object orders by _id ascending.
     */
    public List<DBObject> findAndSort(String collectionName, DBObject searchQueryObject, DBObject sortQueryObject) {
        List<DBObject> result = find(collectionName, searchQueryObject);
        return result.stream().sorted(new DBObjectComparator(sortQueryObject)).collect(Collectors.toList());
    }

    @Override
    public DBObject findOne(String collectionName, DBObject searchQueryObject) {
        // Returns the first match in the order the file system lists the files, or null when
        // nothing matches.
        List<DBObject> result = find(collectionName, searchQueryObject);
        if(result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Deletes every matching file. A null query clears the whole collection, and a missing
     * collection is left alone.
     */
    public void remove(String collectionName, DBObject searchQueryObject) {
        synchronized (fs) {
            try {
                if (checkIfCollectionExists(collectionName)) {
                    List<String> documentFiles = fs.listFiles(getCollectionPath(collectionName));
                    if (documentFiles != null) {
                        for (String documentFile : documentFiles) {
                            String documentJson = fs.readFileToString(documentFile);
                            DBObject dbObject = toDBObject(documentJson);
                            if (containsSearchObject(dbObject, searchQueryObject)) {
                                fs.delete(documentFile);
                            }
                        }
                    }

                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each match is replaced by newDBObject carrying the matched document's _id. If several
     * documents match, the same object is written once per match, with its _id overwritten each
     * time. The nested insert re-enters the monitor on fs, which Java allows because monitors are
     * reentrant.
     */
    public void update(String collectionName, DBObject newDBObject, DBObject searchQueryObject) {
        synchronized (fs) {
            try {
                if (checkIfCollectionExists(collectionName)) {
                    List<String> documentFiles = fs.listFiles(getCollectionPath(collectionName));
                    if (documentFiles != null) {
                        for (String documentFile : documentFiles) {
                            String documentJson = fs.readFileToString(documentFile);
                            DBObject dbObject = toDBObject(documentJson);
                            if (containsSearchObject(dbObject, searchQueryObject)) {
                                // Copying the old _id makes insert write to the same file name,
                                // and the delete must come first or insert would reject the id as
                                // a duplicate.
                                newDBObject.put("_id", dbObject.get("_id"));
                                fs.delete(documentFile);
                                insert(collectionName, newDBObject);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void set(String collectionName, DBObject newDBObject, String documentId) {
        try {
            if (checkIfDocumentExists(collectionName, documentId)) {
                BasicDBObject searchQueryObject = new BasicDBObject();
                searchQueryObject.put(ID_KEY, new ObjectId(documentId));
                update(collectionName, newDBObject, searchQueryObject);
            } else {
                newDBObject.put(ID_KEY, new ObjectId(documentId));
                insert(collectionName, newDBObject);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts by running a full find, so every document in the collection is read and parsed.
     */
    public Long count(String collectionName, DBObject searchQueryObject) {
        List<DBObject> result = find(collectionName, searchQueryObject);
        if(result != null) {
            return (long) result.size();
        }
        return 0L;
    }

    /**
     * Returns the last path element of each entry directly under the base location, e.g.
     * "/store/jobs" gives "jobs"; the list is empty when the base does not exist.
     */
    public List<String> getCollections() {
        synchronized (fs) {
            try {
                List<String> collections = new ArrayList<>();
                if (fs.exists(fileStoreBaseLocation)) {
                    List<String> collectionsPath = fs.listFiles(fileStoreBaseLocation);
                    if (collectionsPath != null && !collectionsPath.isEmpty()) {
                        for (String collectionPath : collectionsPath) {
                            collections.add(getCollectionName(collectionPath));
                        }
                    }
                }
                return collections;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Behaves like find with a null query: every document, unfiltered.
     */
    public List<DBObject> getDocuments(String collectionName) {
        synchronized (fs) {
            List<DBObject> result = new ArrayList<>();
            try {
                if (checkIfCollectionExists(collectionName)) {
                    // TODO call listFiles only with extensionFiltering
                    List<String> documentFiles = fs.listFiles(getCollectionPath(collectionName));
                    if (documentFiles != null) {
                        for (String documentFile : documentFiles) {
                            String documentJson = fs.readFileToString(documentFile);
                            DBObject dbObject = toDBObject(documentJson);
                            result.add(dbObject);
                        }
                    }
                }
                return result;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void close() {

    }


    /**
     * Called from insert, so a collection directory appears on its first insert. IOExceptions are
     * wrapped in RuntimeException here.
     */
    private void createCollectionIfNotExists(String collectionName) throws IOException {
        String path = Util.combinePath(fileStoreBaseLocation, collectionName);
        try {
            if (!fs.exists(path)) {
                fs.mkdirs(path);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean checkIfCollectionExists(String collectionName) throws IOException {
        return fs.exists(getCollectionPath(collectionName));
    }

    private boolean checkIfDocumentExists(String collectionName, String documentId) throws IOException {
        return fs.exists(getDocumentFilePath(collectionName, documentId));
    }

    private String getCollectionPath(String collectionName) {
        return Util.combinePath(fileStoreBaseLocation, collectionName);
    }

    private String getDocumentFilePath(String collectionName, String documentId) {
        String documentFileName = documentId + documentFileExtension;
        return Util.combinePath(fileStoreBaseLocation, collectionName, documentFileName);
    }

    private String getCollectionName(String collectionPath) {
        return new File(collectionPath).getName();
    }

    /**
     * All query keys must match, as a logical AND. For example, {"a.b": 1} matches {"a": {"b":
     * 1}}. A missing path reads as null, so a query value of null also matches documents lacking
     * that field.
     */
    private boolean containsSearchObject(DBObject dbObject, DBObject searchQueryObject) {
        if(searchQueryObject == null)
            return true;

        for (String dotSeparatedNestedKey : searchQueryObject.keySet()) {
            Object valueFromDBObject = getValue(dbObject, dotSeparatedNestedKey);
            Object valueFromSearchObject = searchQueryObject.get(dotSeparatedNestedKey);
            if (!checkIfEquals(valueFromDBObject, valueFromSearchObject)) {
                return false;
            }
        }
        return true;
    }

    private Object getValue(DBObject dbObject, String dotSeparatedNestedKey) {
        if(dbObject == null || dotSeparatedNestedKey == null)
            return null;
        // The path splits on literal dots, and the walk stops with null once a value is not a Map,
        // so "a.b" on {"a": 5} gives null.
        String[] nestedKeys = dotSeparatedNestedKey.split("\\.");
        Object value = ((BasicDBObject)dbObject).clone();
        for (String key : nestedKeys) {
            if(!(value instanceof Map)) {
                 return null;
            }
            value = ((Map) value).get(key);
        }
        return value;
    }

    private boolean checkIfEquals(Object o1, Object o2) {
        // The reference check covers the case where both are null; otherwise equals decides, so
        // values of different types, such as Integer 1 and Long 1, never match.
        if(o1 == o2 || (o1 != null && o1.equals(o2)))
            return true;
        return false;
    }

    private String toJson(DBObject dbObject) {
        // Requires a BasicDBObject; any other DBObject implementation fails the cast.
        return ((BasicDBObject)dbObject).toJson();
    }

    private DBObject toDBObject(String json) {
        return BasicDBObject.parse(json);
    }

    /**
     * collection.find().sort()
     */
    private class DBObjectComparator implements Comparator<DBObject> {
        private String sortOnKey;
        private boolean sortByAscending = true;

        public DBObjectComparator(DBObject sortQueryObject) {
            if(sortQueryObject == null || sortQueryObject.keySet().isEmpty()) {
                sortOnKey = ID_KEY;
            } else {
                sortOnKey = sortQueryObject.keySet().stream().findFirst().get();
                // The sort value is parsed through its string form: -1 sorts descending, any other
                // integer sorts ascending, and a non-numeric value throws NumberFormatException.
                if(Integer.valueOf(String.valueOf(sortQueryObject.get(sortOnKey))) == -1) {
                    sortByAscending = false;
                }
            }
        }

        @Override
        public int compare(DBObject o1, DBObject o2) {
            Object value1 = getValue(o1, sortOnKey);
            Object value2 = getValue(o2, sortOnKey);

            // A null value always sorts first, even when sorting descending.
            if (value1 == null || value2 == null) {
                return value1 == value2 ? 0 : (value1 == null ? -1 : 1);
            }

            if (sortByAscending) {
                // The sort value must be Comparable.
                return ((Comparable) value1).compareTo(value2);
            } else {
                // Negating the natural comparison reverses the order, but the null branch above
                // returns before this point, so nulls stay first.
                return -1 * ((Comparable) value1).compareTo(value2);
            }
        }
    }
}
