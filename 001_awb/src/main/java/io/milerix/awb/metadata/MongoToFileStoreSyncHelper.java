/*
 * Copies the metadata documents one job needs from the metadata service into a file-based metadata
 * store. Both constructors build the service and a FileMetadataStore from the same job
 * configuration properties. copyMongoDocumentsOnFileStore copies the job document, the table
 * documents the pipeline model references and the latest successful control record, then writes a
 * new run-details document. Each step inserts into the store collection named after the lowercased
 * metadata table name.
 */
package io.milerix.awb.metadata;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.api.metaAPI.MetaDataTableName;
import io.milerix.metadata.impl.dto.control_table.ControlTableEntity;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoToFileStoreSyncHelper {

    protected Logger LOGGER = LoggerFactory.getLogger(MongoToFileStoreSyncHelper.class);

    private JobConf jobConf;
    public static final String ID_KEY = "_id";

    private MetaDataService metaDataService;
    private FileMetadataStore fileMetadataStore;

    /**
     * Converts the job configuration to properties twice, once for the metadata factory and once
     * for the file store, and keeps the configuration for the ids each copy step reads.
     */
    public MongoToFileStoreSyncHelper(JobConf jobConf) {
        MetadataAccessFactory metadataAccessFactory = MetadataAccessFactory
                .getInstance(
                        Util.toProperties(jobConf)
                );
        this.metaDataService = metadataAccessFactory.getMetaDataService();

        this.fileMetadataStore = new FileMetadataStore(Util.toProperties(jobConf));
        this.jobConf = jobConf;
    }

    /**
     * Same as the single-argument constructor, except the file store is also given the file system
     * to write through.
     */
    public MongoToFileStoreSyncHelper(JobConf jobConf, IWFileSystem fs) {
        MetadataAccessFactory metadataAccessFactory = MetadataAccessFactory
                .getInstance(
                        Util.toProperties(jobConf)
                );
        this.metaDataService = metadataAccessFactory.getMetaDataService();

        this.fileMetadataStore = new FileMetadataStore(Util.toProperties(jobConf), fs);
        this.jobConf = jobConf;
    }

    /**
     * Steps run one after another with no exception handling here, so a failure in any step leaves
     * the later collections unwritten.
     */
    public void copyMongoDocumentsOnFileStore() {
        copyJobObjects();
        copyTableObjects();
        copyControlTables();
        copyRunDetails();
    }

    private void copyJobObjects() {
        BasicDBObject searchObject = new BasicDBObject();
        // The job id must be a 24-character hex string, otherwise the ObjectId constructor throws
        // before any lookup is made.
        searchObject.put(ID_KEY, new ObjectId(jobConf.getJobId()));
        String collectionName = MetaDataTableName.JOBS.toString().toLowerCase();
        DBObject dbObject = metaDataService.findOne(collectionName, searchObject);

        // Resets _id to an ObjectId so the stored copy is keyed the same way whatever type the
        // fetched identifier had.
        dbObject.put(ID_KEY, new ObjectId(jobConf.getJobId()));
        fileMetadataStore.insert(collectionName, dbObject);
    }

    private void copyTableObjects() {
        Map<String, DBObject> tableObjectMap = getTableObjectsToCopy();
        DBObject dbObject;
        String collectionName = MetaDataTableName.TABLES.toString().toLowerCase();
        for (String tableId : tableObjectMap.keySet()) {
            dbObject = tableObjectMap.get(tableId);
            dbObject.put(ID_KEY, new ObjectId(tableId));
            fileMetadataStore.insert(collectionName, dbObject);
        }
    }

    /**
     * Fetches the pipeline's control records for this job type twice: as raw documents from the
     * metadata service, and as entities from the control-table DAO, from which AwbUtil picks the
     * latest success. Only the raw document whose id equals that entity's id is copied. At most
     * one record is written, and none when there is no success or no match.
     */
    private void copyControlTables() {
        String pipelineId = jobConf.getPipelineId();
        String jobType = jobConf.getAwbJobType();

        BasicDBObject searchQuery = new BasicDBObject();
        searchQuery.put("pipelineId", new ObjectId(pipelineId));
        searchQuery.put("jobType", jobType);

        String collectionName = MetaDataTableName.CONTROL_TABLE.toString().toLowerCase();
        List<DBObject> dbObjectList = metaDataService.find(collectionName, searchQuery);
        //Getting latest success
        List<ControlTableEntity> controlTableEntities = MetadataAccessFactory.getControlTable().getAndSort(jobConf.getPipelineId(), jobConf.getAwbJobType());
        ControlTableEntity latestSuccessControlTable = AwbUtil.getLatestSuccessControlRecord(controlTableEntities);
        DBObject latestSuccessDBObject = null;
        for (DBObject dbObject : dbObjectList) {
            // getDocumentId turns an ObjectId into its hex string, so a match is found whether the
            // stored identifier is an ObjectId or a string.
            if (latestSuccessControlTable != null && getDocumentId(dbObject).equals(latestSuccessControlTable.getId())) {
                latestSuccessDBObject = dbObject;
                break;
            }
        }

        if (latestSuccessDBObject != null) {
            latestSuccessDBObject.put("_id", new ObjectId(latestSuccessControlTable.getId()));
            fileMetadataStore.insert(collectionName, latestSuccessDBObject);
        }
    }

    private void copyRunDetails() {
        // Run details are not read from the service: a fresh document holds the job id, an empty
        // properties object and an empty jobs list, and no _id is set on it.
        BasicDBObject dbObject = new BasicDBObject();
        dbObject.put("iw_job_id", new ObjectId(jobConf.getJobId()));
        dbObject.put("databricks_run_properties", new BasicDBObject());
        dbObject.put("jobs", new ArrayList<>());

        String collectionName = MetaDataTableName.DATABRICKS_RUN_DETAILS.toString().toLowerCase();
        fileMetadataStore.insert(collectionName, dbObject);
    }

    /**
     * Builds a map from table id to table document by walking the pipeline model's nodes. A source
     * node is looked up by its table id, and the result is stored under that id exactly as
     * returned. A target or load-target node is looked up by schema and table name and is kept
     * only when a match exists, under the found document's own id. Other node types are skipped,
     * and a table reached by several nodes ends up stored once.
     */
    private Map<String, DBObject> getTableObjectsToCopy() {
        Pipeline pipeline = PipelineUtil.getPipelineModel(jobConf.getPipelineModel());
        Map<String, PipelineNode> pipelineNodeMap = pipeline.getNodes();
        Map<String, DBObject> tableObjectMap = new HashMap<>();
        String collectionName = MetaDataTableName.TABLES.toString().toLowerCase();

        if (pipelineNodeMap != null) {
            for (String nodeId : pipelineNodeMap.keySet()) {
                PipelineNode pipelineNode = pipelineNodeMap.get(nodeId);
                DBObject dbObject;
                if (pipelineNode instanceof SourceNode) {
                    String tableId = ((SourceNode) pipelineNode).getTableId();
                    BasicDBObject searchObject = new BasicDBObject();
                    searchObject.put(ID_KEY, new ObjectId(tableId));
                    dbObject = metaDataService.findOne(collectionName, searchObject);
                    tableObjectMap.put(tableId, dbObject);
                } else if (pipelineNode instanceof TargetNode || pipelineNode instanceof LoadTarget) {
                    String schemaName, tableName;
                    if (pipelineNode instanceof TargetNode) {
                        TargetNode targetNode = (TargetNode) pipelineNode;
                        schemaName = targetNode.getSchemaName();
                        tableName = targetNode.getTableName();
                    } else {
                        LoadTarget loadTarget = (LoadTarget) pipelineNode;
                        schemaName = loadTarget.getSchemaName();
                        tableName = loadTarget.getTableName();
                    }

                    // Dot notation matches fields inside the embedded table-configuration document
                    // rather than top-level fields.
                    String querySchemaKey = String.format("%s.%s", PipelineTableEntity.TABLE_CONFIGURATION_KEY, "target_schema_name");
                    String queryTableKey = String.format("%s.%s", PipelineTableEntity.TABLE_CONFIGURATION_KEY, "target_table_name");
                    BasicDBObject searchObject = new BasicDBObject();
                    searchObject.put(querySchemaKey, schemaName);
                    searchObject.put(queryTableKey, tableName);
                    dbObject = metaDataService.findOne(collectionName, searchObject);
                    if (dbObject != null) {
                        tableObjectMap.put(getDocumentId(dbObject), dbObject);
                    }
                }
            }
        }
        return tableObjectMap;
    }

    /**
     * Returns the identifier as a hex string when it is an ObjectId and otherwise casts it to
     * String, so a missing _id gives null and any other type throws ClassCastException.
     */
    private String getDocumentId(DBObject dbObject) {
        if (dbObject.get(ID_KEY) instanceof ObjectId) {
            ObjectId objectId = (ObjectId) dbObject.get(ID_KEY);
            return objectId.toHexString();
        }
        return (String) dbObject.get(ID_KEY);
    }
}
