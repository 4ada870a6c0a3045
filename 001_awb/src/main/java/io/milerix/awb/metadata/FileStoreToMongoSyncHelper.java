/*
 * Periodically copies every document from the file-based store into the metadata service supplied
 * by MetadataAccessFactory, using a java.util.Timer. startSyncMetaDataTask schedules the first run
 * after 15 seconds and repeats it every syncInterval milliseconds. stop cancels the timer, then
 * runs one final sync on the calling thread. Each run walks all collections and upserts each
 * document by its _id. Along the way it skips TABLES documents whose table type is not the
 * pipeline default, stamps JOBS documents with last_upd, and aligns DATABRICKS_RUN_DETAILS
 * documents with stored run details.
 */
package io.milerix.awb.metadata;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.utils.Util;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.api.metaAPI.MetaDataTableName;
import io.milerix.metadata.impl.dto.run_details.RunDetails;
import io.milerix.metadata.impl.dto.run_details.RunDetailsRunInfo;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStoreToMongoSyncHelper {

    protected Logger LOGGER = LoggerFactory.getLogger(FileStoreToMongoSyncHelper.class);

    public static final String ID_KEY = "_id";

    private MetaDataService metaDataService;

    private FileMetadataStore fileMetadataStore;

    private Timer timer;

    private MetaDataSyncTimerTask timerTask;

    /**
     * Set after scheduling and cleared when stop cancels the timer, so a second stop skips the
     * cancellation.
     */
    private boolean isTimerAlive = false;

    private long syncInterval;

    /**
     * The job configuration is turned into properties for both the factory and the file store; the
     * file store throws if that configuration has no file_store_location.
     */
    public FileStoreToMongoSyncHelper(JobConf jobConf) {
        MetadataAccessFactory metadataAccessFactory = MetadataAccessFactory.getInstance(Util.toProperties(jobConf));
        this.metaDataService = metadataAccessFactory.getMetaDataService();
        this.fileMetadataStore = new FileMetadataStore(Util.toProperties(jobConf));
        this.syncInterval = jobConf.getMetadataSyncInterval();
    }
    public FileStoreToMongoSyncHelper(JobConf jobConf, IWFileSystem fs) {
        MetadataAccessFactory metadataAccessFactory = MetadataAccessFactory.getInstance(Util.toProperties(jobConf));
        this.metaDataService = metadataAccessFactory.getMetaDataService();
        // Share the same fileSystem object among different classes
        this.fileMetadataStore = new FileMetadataStore(Util.toProperties(jobConf), fs);
        this.syncInterval = jobConf.getMetadataSyncInterval();
    }

    public void startSyncMetaDataTask() {
        timer = new Timer();
        timerTask = new MetaDataSyncTimerTask();

        // Timer.schedule with a period uses fixed-delay execution. syncInterval must be positive,
        // or schedule throws IllegalArgumentException.
        timer.schedule(timerTask, 15000, syncInterval);
        isTimerAlive = true;
    }

    public void stop() {
        LOGGER.info("Stopping Metadata sync task");
        if (timer != null && isTimerAlive) {
            LOGGER.info("Shutting down timer thread.");
            // Cancelling does not interrupt a run already executing on the timer thread; purge
            // drops cancelled tasks from the timer's queue.
            timerTask.cancel();
            timer.cancel();
            timer.purge();
            isTimerAlive = false;
        }
        // LastRun execution of the timerTask.
        new MetaDataSyncTimerTask().run();
        LOGGER.info("Completed metadata sync");
    }

    public class MetaDataSyncTimerTask extends TimerTask {

        @Override
        public void run() {
            LOGGER.info("Updating file store changes to mongo store");
            try {
                List<String> collections = fileMetadataStore.getCollections();
                LOGGER.info("Updating collections " + collections);
                if(collections != null && !collections.isEmpty()) {
                    for (String collection : collections) {
                        List<DBObject> dbObjectList = fileMetadataStore.getDocuments(collection);
                        if (dbObjectList != null && !dbObjectList.isEmpty()) {
                            for (DBObject dbObject : dbObjectList) {
                                // In the TABLES collection only pipeline tables are synced; every
                                // other document is skipped.
                                if(collection.equalsIgnoreCase(MetaDataTableName.TABLES.name())) {
                                    if(!isPipelineTable(dbObject))
                                        continue;
                                }
                                // For an ObjectId, toString gives the hex form, which becomes the
                                // document id on the metadata service.
                                LOGGER.debug(String.format("Creating/updating document : collection : %s , document id : %s", collection, dbObject.get(ID_KEY).toString()));
                                if(collection.equalsIgnoreCase(MetaDataTableName.JOBS.name())) {
                                    updateJobEntity(dbObject);
                                }
                                // updateRunDetails may already write the document and replace its
                                // _id, so the set below then uses the replaced id.
                                if(collection.equalsIgnoreCase(MetaDataTableName.DATABRICKS_RUN_DETAILS.name())) {
                                    updateRunDetails(collection, dbObject);
                                }
                                metaDataService.set(collection, dbObject, dbObject.get(ID_KEY).toString());
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Exceptions whose message reports a missing resource or a missing .json file are
                // swallowed, and the rest of that run is skipped. Any other exception is rethrown;
                // from a Timer thread this ends the timer, so no later scheduled runs happen.
                if (e.getMessage() != null && (e.getMessage().contains("RESOURCE_DOES_NOT_EXIST") || e.getMessage().contains(".json is not found"))) {
                    // continue
                } else {
                    LOGGER.error("File store to mongo store sync task failed ", e);
                    throw new RuntimeException(e);
                }
            }
        }

        private void updateJobEntity(DBObject dbObject) {
            if(dbObject != null) {
                // The timestamp is the time of this sync run, refreshed on every pass.
                dbObject.put("last_upd", new Date());
            }
        }

        /**
         * iw_job_id must be stored as an ObjectId. When stored run details with a job id exist,
         * their id and fields overwrite the current document, which is then written under the
         * existing id; otherwise the document is left unchanged.
         */
        private void updateRunDetails(String collectionName, DBObject currentDBObject) {
            String jobId = ((ObjectId) currentDBObject.get("iw_job_id")).toHexString();
            RunDetails existingRunDetails = MetadataAccessFactory.getRunDetailsDAO().findRunDetails(jobId);
            if (existingRunDetails != null) {
                if (existingRunDetails.getIwJobId() != null) {
                    currentDBObject.put(ID_KEY, new ObjectId(existingRunDetails.getId()));
                    currentDBObject.put("iw_job_id", new ObjectId(existingRunDetails.getIwJobId()));
                    currentDBObject.put("entity_id", existingRunDetails.getEntityId());
                    currentDBObject.put("entity_type", existingRunDetails.getEntityType());
                    currentDBObject.put("iw_databricks_run_id", existingRunDetails.getIwDatabricksRunId());
                    currentDBObject.put("databricks_run_properties", getRunPropertiesMapper(existingRunDetails.getRunProperties()));
                    currentDBObject.put("created_at", existingRunDetails.getCreatedAt());
                    currentDBObject.put("updated_at", existingRunDetails.getUpdatedAt());
                    currentDBObject.put("updated_by", existingRunDetails.getUpdatedBy());
                    metaDataService.set(collectionName, currentDBObject, existingRunDetails.getId());
                }
            }
        }

        /**
         * runInfo must be non-null; only job_id and run_id are carried over.
         */
        public DBObject getRunPropertiesMapper(RunDetailsRunInfo runInfo) {
            DBObject runDBObject = new BasicDBObject();
            runDBObject.put("job_id", runInfo.getJobId());
            runDBObject.put("run_id", runInfo.getRunId());
            return runDBObject;
        }

        private boolean isPipelineTable(DBObject dbObject) {
            // The match ignores case. A missing table type makes equalsIgnoreCase(null) return
            // false, so that document is skipped, and a non-String value fails the cast.
            if(dbObject != null && PipelineTableEntity.ENTITY_TYPE_DEFAULT.equalsIgnoreCase((String) dbObject.get(PipelineTableEntity.TABLE_TYPE_KEY))) {
                return true;
            }
            return false;
        }
    }
}
