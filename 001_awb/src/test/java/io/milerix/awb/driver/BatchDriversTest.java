/*
 * Drives the batch job drivers end to end inside one JVM and checks what they leave behind. Each
 * test seeds the metadata store and Spark tables through TestIwHome, builds a pipeline model
 * string with pipeline(), scd2() and columns(), and saves a job document with saveJob(). It then
 * hands the whole job conf to a driver's main through run(), which passes it base64-encoded after
 * -jobConf. Results are read back from store() collections, MetadataAccessFactory repositories and
 * the Spark catalog. The JobConf singleton is shared by every driver the JVM runs, so jobConf()
 * nulls pipeline_model and dispatch() restores file_store_location after each use.
 */
package io.milerix.awb.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sun.net.httpserver.HttpServer;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.dispatcher.job.impl.PipelineJob;
import io.milerix.awb.driver.impl.BatchPipelineJobDriver;
import io.milerix.awb.driver.impl.CreateSampleJobDriver;
import io.milerix.awb.driver.impl.MetadataImportJobDriver;
import io.milerix.awb.driver.impl.PipelineDeleteJobDriver;
import io.milerix.awb.testsupport.TestIwHome;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.date.DateUtil;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.sql.Row;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/**
 * Runs the batch drivers from their main on job confs in base64 JSON, as the dispatcher hands them
 * over, and checks what they leave in the file store and the Spark warehouse. The IW conf part of
 * the job confs is the JVM's (TestIwHome).
 */
class BatchDriversTest {

    /**
     * Schema of every target that pipeline() writes and of the sources most tests add; assertions
     * look tables up under it both in Spark and in the table repository.
     */
    private static final String SCHEMA = "drivers";

    /**
     * Two builds of one MERGE pipeline. The first writes both source rows. The second merges on
     * the natural key id, so (2,'b') becomes (2,'B'), (3,'c') is added and (1,'a') stays. The same
     * build is also expected to drop a table left by a node the model no longer has, and to leave
     * a pending JOB_GENERATE_CACHE job for the pipeline.
     */
    @Test
    void buildOverwritesThenMergesUpdatingAndInserting() throws Exception {
        // The returned id is what the model's source node carries as table_id.
        String sourceId = TestIwHome.addTable(SCHEMA, "merge_src", "SELECT * FROM VALUES (1, 'a'), (2, 'b') AS t(id, val)");
        Map<String, Object> conf = pipelineJobConf("pipeline_build", pipeline(sourceId, "merge_tgt", "MERGE"));
        String pipelineId = (String) conf.get("pipeline_id");
        // A target of the pipeline's earlier version.
        TestIwHome.spark().sql("CREATE TABLE drivers.merge_stale (id INT)");
        // Its target_node_id "old" names no node of the model, whose only target node is "target",
        // so the build has to treat this document and its Spark table as stale.
        store().insert("tables", new BasicDBObject("pipeline_id", pipelineId).append("target_node_id", "old")
                .append("hdfsPath", TestIwHome.getHome().resolve("targets/merge_stale").toString()).append("configuration",
                new BasicDBObject("target_schema_name", SCHEMA).append("target_table_name", "merge_stale")));

        // First build on the initial rows, under the job document pipelineJobConf saved.
        run(BatchPipelineJobDriver::main, conf);
        // Adding the table again under the same name swaps the source rows for the increment, so
        // the second build reads only ids 2 and 3.
        TestIwHome.addTable(SCHEMA, "merge_src", "SELECT * FROM VALUES (2, 'B'), (3, 'c') AS t(id, val)");
        // A fresh job id keeps the metrics and control documents of the second build apart from
        // those of the first, since both are looked up by jobId.
        conf.put("job_id", saveJob("pipeline_build", pipelineId, new BasicDBObject()));
        run(BatchPipelineJobDriver::main, conf);

        // Expected "id:val" set after the merge: id 1 kept from the first build, id 2 updated, id
        // 3 inserted.
        assertEquals(Set.of("1:a", "2:B", "3:c"), rows(SCHEMA + ".merge_tgt"));
        DBObject metrics = store().findOne("metrics_table_pipeline_load", new BasicDBObject("jobId", conf.get("job_id")));
        assertEquals("MERGE", metrics.get("syncType"));
        // Of the increment's two rows, id 3 counts as inserted and id 2 as updated; the target
        // then holds ids 1, 2 and 3.
        assertEquals(List.of(1L, 1L, 3L), Stream.of("rowsInserted", "rowsUpdated", "targetRowCount")
                .map(key -> ((Number) metrics.get(key)).longValue()).collect(Collectors.toList()));
        assertEquals(true, store().findOne("control_table", new BasicDBObject("jobId", conf.get("job_id"))).get("success"));
        // The stale target is checked in both places the driver keeps it: the Spark catalog and
        // the table repository.
        assertFalse(TestIwHome.spark().catalog().tableExists(SCHEMA, "merge_stale"));
        assertNull(MetadataAccessFactory.getTable().getOne(SCHEMA, "merge_stale"));
        assertEquals("pending", store().findOne("jobs", new BasicDBObject("entityId", pipelineId).append("jobType", "JOB_GENERATE_CACHE")).get("status"));
    }

    /**
     * An SCD_2 target keeps the versions of a key: the merge closes the active version of a key of
     * the increment, a second before the new version starts, and adds the new one as active.
     */
    @Test
    void scd2MergeClosesTheActiveVersionOfAChangedKey() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "scd2_src", "SELECT * FROM VALUES (1, 'a'), (2, 'b') AS t(id, val)");
        // The first build overwrites with the SCD_2 audit columns, so ids 1 and 2 start as active
        // versions.
        Map<String, Object> conf = pipelineJobConf("pipeline_build", scd2(pipeline(sourceId, "scd2_tgt", "OVERWRITE")));
        run(BatchPipelineJobDriver::main, conf);
        TestIwHome.addTable(SCHEMA, "scd2_src", "SELECT * FROM VALUES (2, 'B'), (3, 'c') AS t(id, val)");
        // The model string is rebuilt with MERGE, so scd2() has to wrap it again; without it the
        // target would lose its SCD_2 type and audit columns.
        conf.put("pipeline_model", scd2(pipeline(sourceId, "scd2_tgt", "MERGE")));
        conf.put("job_id", saveJob("pipeline_build", (String) conf.get("pipeline_id"), new BasicDBObject()));
        run(BatchPipelineJobDriver::main, conf);

        // Versions are keyed by "id:val"; Collectors.toMap throws on a repeated key, so the test
        // also fails if one version is written twice.
        Map<String, Row> versions = TestIwHome.spark().table(SCHEMA + ".scd2_tgt").collectAsList().stream()
                .collect(Collectors.toMap(row -> row.getAs("id") + ":" + row.getAs("val"), row -> row));
        // End timestamp that the expected output shows on every active version.
        Timestamp never = Timestamp.valueOf("9999-09-09 09:09:09");
        // The closed version's end is derived rather than fixed: the start of the new version 2:B
        // minus 1000 ms. For example, a start of 12:00:05 gives an end of 12:00:04.
        Timestamp closed = new Timestamp(versions.get("2:B").<Timestamp>getAs("ziw_target_start_timestamp").getTime() - 1000);
        // Only id 2 changed, so 2:b alone is closed. 1:a, untouched by the increment, stays active
        // next to the new 2:B and 3:c.
        assertEquals(Map.of("1:a", "true:" + never, "2:b", "false:" + closed, "2:B", "true:" + never, "3:c", "true:" + never),
                versions.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                        version -> version.getValue().getAs("ziw_active") + ":" + version.getValue().getAs("ziw_target_end_timestamp"))));
        DBObject metrics = store().findOne("metrics_table_pipeline_load", new BasicDBObject("jobId", conf.get("job_id")));
        // Inserted counts both new versions (2:B and 3:c), updated counts the one closed version
        // 2:b, and the target holds four rows in all.
        assertEquals(List.of(2L, 1L, 4L), Stream.of("rowsInserted", "rowsUpdated", "targetRowCount")
                .map(key -> ((Number) metrics.get(key)).longValue()).collect(Collectors.toList()));
    }

    @Test
    void buildFromAPipelineTargetLeavesOutItsDeletedRows() throws Exception {
        // The source carries a ZIW_IS_DELETED flag, and row 2 is flagged 'true'.
        String sourceId = TestIwHome.addTable(SCHEMA, "deleted_src", "SELECT * FROM VALUES (1, 'a', 'false'), (2, 'b', 'true') AS t(id, val, ZIW_IS_DELETED)");
        // An extra column entity for the flag, fed from port P0 like the others, to be spliced
        // into the source node's input entities.
        String deleted = ",{\"id\":\"s_deleted\",\"name\":\"ZIW_IS_DELETED\",\"entity_type\":\"COLUMN\","
                + "\"mapping\":{\"reference_type\":\"PORT\",\"reference_port_id\":\"P0\"}}";
        // The regex matches from the s_val entity to the first "]" after it, which closes the
        // source input entities, and puts the flag column before that bracket. The replace marks
        // the source as a pipeline target with handle_delete_records set. It matches only the
        // properties' entity_type, since column entities say COLUMN.
        String pipeline = pipeline(sourceId, "deleted_tgt", "OVERWRITE").replaceFirst("(\\{\"id\":\"s_val\"[^]]*)]", "$1" + deleted + "]")
                .replace("\"entity_type\":\"source\"", "\"entity_type\":\"pipeline_target\",\"handle_delete_records\":true");

        run(BatchPipelineJobDriver::main, pipelineJobConf("pipeline_build", pipeline));

        // Row 2 is left out as deleted. The flag feeds no output entity of the source, so the
        // target has only id and val.
        assertEquals(Set.of("1:a"), rows(SCHEMA + ".deleted_tgt"));
    }

    @Test
    void scd2MonthGranularityClosesAVersionOnTheLastDayOfThePreviousMonth() {
        // Evaluates in Spark the SQL expression DateUtil builds for MONTH granularity, so the
        // check covers the expression as Spark reads it.
        Timestamp end = TestIwHome.spark().sql("SELECT " + DateUtil.getEndTimestampFromGranularityHive("MONTH")).first().getTimestamp(0);

        // The first ten characters of the current timestamp are read as an ISO day;
        // LocalDate.parse throws if they have any other form.
        LocalDate today = LocalDate.parse(DateUtil.getCurrentTimestamp().substring(0, 10));
        // Day 1 of the current month minus one day is the last day of the previous month, taken at
        // 23:59:59.
        assertEquals(Timestamp.valueOf(today.withDayOfMonth(1).minusDays(1).atTime(23, 59, 59)), end);
    }

    @Test
    void metadataImportSavesTheTargetTable() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "import_src", "SELECT * FROM VALUES (1, 'a') AS t(id, val)");
        Map<String, Object> conf = pipelineJobConf("pipeline_metadata", pipeline(sourceId, "import_tgt", "OVERWRITE"));

        // The import driver reads pipeline_model from the conf and is expected to save a table
        // document for the target.
        run(MetadataImportJobDriver::main, conf);

        PipelineTableEntity table = MetadataAccessFactory.getTable().getOne(SCHEMA, "import_tgt");
        assertEquals(conf.get("pipeline_id"), table.getPipelineId());
        // "target" is both the node key and the id that pipeline() gives the target node.
        assertEquals("target", table.getTargetNodeId());
    }

    @Test
    void metadataImportOfAKeyStoreTargetKeepsTheIdOfItsKey() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "kv_src", "SELECT * FROM VALUES (1, 'a') AS t(id, val)");
        // The target node becomes a key-store target. The regex takes the whole properties object,
        // which has no nested braces in pipeline(), and replaces it with imposed schema and table
        // names plus keystore_details, whose id names the column id.
        Map<String, Object> conf = pipelineJobConf("pipeline_metadata", pipeline(sourceId, "kv_tgt", "OVERWRITE")
                .replace("\"type\":\"TARGET\"", "\"type\":\"MAPRDB_KEYSTORE_TARGET\"").replaceFirst("\"properties\":\\{\"hive_schema_name[^}]*}",
                        "\"properties\":{\"sync_type\":\"OVERWRITE\",\"imposed\":{\"schema_name\":\"" + SCHEMA + "\",\"table_name\":\"kv_tgt\"},"
                        + "\"keystore_details\":{\"is_existing\":false,\"table_name\":\"/tables/kv\",\"id\":\"id\"}}"));

        run(MetadataImportJobDriver::main, conf);

        // the key is the target's input column named by keystore_details.id
        assertEquals("t_id", ((Map<?, ?>) store().findOne("tables", new BasicDBObject("table", "kv_tgt")).get("configuration")).get("keyId"));
    }

    @Test
    void sampleDriverWritesTheSampleTable() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "sample_src", "SELECT * FROM VALUES (1, 'a'), (2, 'b') AS t(id, val)");
        // The sample job's params list the tables to sample, here the one source table by its id.
        BasicDBObject params = new BasicDBObject("tables", List.of(new BasicDBObject("_id", sourceId).append("parent_entity_type", "source")));
        // The table list travels in the job document's params; the conf carries only the job id.
        Map<String, Object> conf = jobConf("generate_sample", saveJob("generate_sample", sourceId, params));
        // Overrides the "pipeline" default that jobConf() sets.
        conf.put("entity_type", "source");

        run(CreateSampleJobDriver::main, conf);

        // The sample table is named after the source id in iw_dt_workspace and holds both rows of
        // the source.
        assertEquals(Set.of("1:a", "2:b"), rows("iw_dt_workspace.table_" + sourceId + "_sample"));
    }

    @Test
    void deleteDriverDropsTargetsAndPurgesThePipeline() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "delete_src", "SELECT * FROM VALUES (1, 'a') AS t(id, val)");
        // The build gives the delete something to remove: a target table, its table document, a
        // job document and a job log.
        Map<String, Object> build = pipelineJobConf("pipeline_build", pipeline(sourceId, "delete_tgt", "OVERWRITE"));
        String pipelineId = (String) build.get("pipeline_id");
        run(BatchPipelineJobDriver::main, build);
        // insert returns the new document's id as a string, here the domain id whose recent list
        // names the pipeline.
        String domainId = store().insert("domains", new BasicDBObject("recentlyUsedEntities", List.of(new BasicDBObject("entityId", pipelineId))));
        // The pipeline document's _id is the ObjectId form of the pipeline id the conf carries.
        store().insert("pipelines", new BasicDBObject("_id", new ObjectId(pipelineId)).append("name", "p").append("domainId", domainId));
        // With a node keyed source, the workspace table created next, named after the pipeline and
        // that node, is expected to be dropped.
        store().insert("pipeline_properties", new BasicDBObject("pipeline_id", pipelineId).append("nodes", new BasicDBObject("source", new BasicDBObject())));
        TestIwHome.spark().sql(String.format("CREATE TABLE iw_dt_workspace.pipeline_%s_source_int (id INT)", pipelineId));
        // The log is checked before the delete, so its absence afterwards shows that the delete
        // removed it.
        Path jobLog = TestIwHome.getHome().resolve("logs/job/job_dt_" + build.get("job_id") + ".log");
        assertTrue(Files.readString(jobLog).contains("Pipeline batch build completed"));
        // purgeMetaData asks for the pipeline's documents to go as well as its tables.
        Map<String, Object> conf = jobConf("delete_entity", saveJob("delete_entity", pipelineId, new BasicDBObject("purgeMetaData", true)));
        conf.put("pipeline_id", pipelineId);

        run(PipelineDeleteJobDriver::main, conf);

        assertFalse(TestIwHome.spark().catalog().tableExists(SCHEMA, "delete_tgt"));
        assertFalse(TestIwHome.spark().catalog().tableExists("iw_dt_workspace", "pipeline_" + pipelineId + "_source_int"));
        assertNull(MetadataAccessFactory.getTable().getOne(SCHEMA, "delete_tgt"));
        assertNull(MetadataAccessFactory.getPipeline().getOne(pipelineId));
        // The build job is purged, while the delete job's own document remains.
        assertNull(MetadataAccessFactory.getJob().getOne((String) build.get("job_id")));
        assertNotNull(MetadataAccessFactory.getJob().getOne((String) conf.get("job_id")));
        assertTrue(MetadataAccessFactory.getDomain().getOne(domainId).getRecentlyUsedEntities().isEmpty());
        assertFalse(Files.exists(jobLog));
    }

    @Test
    void resourceUploadPutsTheConfOfAJobOnDbfs() throws Exception {
        // A random pipeline id is enough here; the params hold a model with no nodes.
        String jobId = saveJob("pipeline_build", new ObjectId().toHexString(), new BasicDBObject("model", "{\"nodes\":{},\"pipeline_graph\":[]}"));

        // This driver takes the bare job id as its only argument, not a -jobConf value.
        ResourceUploadDriver.main(new String[] {jobId});

        // DBFS is the stand-in folder data/dbfs of IW_HOME; the job's own folder is gone after the upload.
        try (Stream<Path> files = Files.walk(TestIwHome.getHome().resolve("data/dbfs"))) {
            // All paths are gathered so that a failed assertion prints them.
            Set<String> paths = files.map(Path::toString).collect(Collectors.toSet());
            // The "/" separator ties this check to Unix-style paths.
            assertTrue(paths.stream().anyMatch(path -> path.endsWith("/conf/conf.properties")), paths.toString());
            assertTrue(paths.stream().noneMatch(path -> path.contains("job_" + jobId)), paths.toString());
        }
    }

    @Test
    void jobConfWithoutPipelineModelOrJobIsTheDriversError() {
        // pipelineJobConf accepts a null model.
        Map<String, Object> conf = pipelineJobConf("pipeline_metadata", null);
        // Removing the key, rather than nulling it, leaves it out of the JSON the driver gets.
        conf.remove("pipeline_model");
        // A driver process starts with an empty job conf; here earlier drivers of the JVM left one.
        JobConf.getInstance().remove("pipeline_model");

        // The import driver reports a missing model as a NullPointerException with this message.
        NullPointerException e = assertThrows(NullPointerException.class, () -> run(MetadataImportJobDriver::main, conf));
        assertEquals("Pipeline model can not be null", e.getMessage());
        // A fresh ObjectId names no stored job, so the delete driver cannot load it.
        String jobId = new ObjectId().toHexString();
        e = assertThrows(NullPointerException.class, () -> run(PipelineDeleteJobDriver::main, jobConf("delete_entity", jobId)));
        assertEquals("Unable to load job for id " + jobId, e.getMessage());
    }

    /**
     * A Cosmos DB target's table document is named by its database and collection, so a later
     * build finds it stale once the pipeline has no such target.
     */
    @Test
    void buildWithACosmosDbTargetThenWithoutItRemovesItsTable() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "cosmos_src", "SELECT * FROM VALUES (1, 'a') AS t(id, val)");
        // The plain model is kept for the second build.
        String hive = pipeline(sourceId, "cosmos_tgt", "OVERWRITE");
        // Renames every quoted "target" (the node key, id, name and the graph edge) to "cosmos",
        // makes the node a COSMOS_DB_TARGET, and swaps its properties for database shop,
        // collection orders and a MERGE build mode.
        Map<String, Object> conf = pipelineJobConf("pipeline_build", hive.replace("\"target\"", "\"cosmos\"")
                .replace("\"type\":\"TARGET\"", "\"type\":\"COSMOS_DB_TARGET\"").replaceFirst("\"properties\":\\{\"hive_schema_name[^}]*}",
                        "\"properties\":{\"build_mode\":\"MERGE\",\"database_name\":\"shop\",\"collection_name\":\"orders\",\"partition_key\":\"id\","
                        + "\"is_existing_collection\":false,\"data_connection_properties\":{\"end_point\":\"https://localhost:8081/\",\"master_key\":\"key\"}}"));
        run(BatchPipelineJobDriver::main, conf);
        // The table document is found by database and collection, not under SCHEMA.
        assertNotNull(MetadataAccessFactory.getTable().getOne("shop", "orders"));

        // Same pipeline id and job id, now with only the plain target, so the cosmos node is gone
        // from the model.
        conf.put("pipeline_model", hive);
        run(BatchPipelineJobDriver::main, conf);

        assertNull(MetadataAccessFactory.getTable().getOne("shop", "orders"));
    }

    @Test
    void pipelineJobRunsTheMetadataImportAsANativeJob() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "dispatch_src", "SELECT * FROM VALUES (1, 'a') AS t(id, val)");
        String pipelineId = new ObjectId().toHexString();
        // The pipeline document has to exist under this id before dispatch.
        store().insert("pipelines", new BasicDBObject("_id", new ObjectId(pipelineId)).append("name", "dispatched"));
        // batchEngine is SPARK, yet the metadata job is still expected to run natively.
        String jobId = saveJob("pipeline_metadata", pipelineId,
                new BasicDBObject("model", pipeline(sourceId, "dispatch_tgt", "OVERWRITE")).append("batchEngine", "SPARK"));

        assertEquals(JobDispatcherType.NATIVE_JOB, dispatch(jobId));

        // cleanup with a SUCCEEDED status is expected to leave the job completed.
        assertEquals("completed", store().findOne("jobs", new BasicDBObject("_id", new ObjectId(jobId))).get("status"));
        assertEquals(pipelineId, MetadataAccessFactory.getTable().getOne(SCHEMA, "dispatch_tgt").getPipelineId());
    }

    /**
     * A build on Spark goes through the Spark helper, which runs the job on a copy of the file store
     * and syncs it back at the end; the job's status stays after that sync.
     */
    @Test
    void pipelineJobRunsABuildOnSparkAsASparkJob() throws Exception {
        String sourceId = TestIwHome.addTable(SCHEMA, "spark_src", "SELECT * FROM VALUES (1, 'a') AS t(id, val)");
        String pipelineId = new ObjectId().toHexString();
        store().insert("pipelines", new BasicDBObject("_id", new ObjectId(pipelineId)).append("name", "dispatched"));
        String jobId = saveJob("pipeline_build", pipelineId,
                new BasicDBObject("model", pipeline(sourceId, "spark_tgt", "OVERWRITE")).append("batchEngine", "SPARK"));

        // The same batchEngine on a build gives a Spark job, and the rows still reach the target.
        assertEquals(JobDispatcherType.SPARK, dispatch(jobId));

        assertEquals("completed", store().findOne("jobs", new BasicDBObject("_id", new ObjectId(jobId))).get("status"));
        assertEquals(Set.of("1:a"), rows(SCHEMA + ".spark_tgt"));
    }

    /**
     * Runs the job as the dispatcher does (init, upload, the driver's main, cleanup of a succeeded
     * job), with the Governor service that the job's end is reported to on the loopback; returns
     * the job's dispatcher type.
     */
    static JobDispatcherType dispatch(String jobId) throws Exception {
        // Port 0 lets the system choose a free loopback port, and a backlog of 0 takes the system
        // default.
        HttpServer governor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Fixed reply body sent to every request on any path.
        byte[] done = "{\"result\":{\"tables\":[{\"response\":{\"result\":\"done\"}}]}}".getBytes(StandardCharsets.UTF_8);
        governor.createContext("/", exchange -> {
            // The declared length has to equal the bytes written just below.
            exchange.sendResponseHeaders(200, done.length);
            exchange.getResponseBody().write(done);
            exchange.close();
        });
        governor.start();
        // The end of the job is reported to this address and port.
        JobConf.getInstance().put("governor_ip", "127.0.0.1");
        JobConf.getInstance().put("governor_port", String.valueOf(governor.getAddress().getPort()));
        // A Spark job points the JVM's job conf to the copy of the file store it runs on.
        Object fileStore = JobConf.getInstance().get("file_store_location");
        try {
            PipelineJob job = new PipelineJob();
            job.init(jobId);
            job.uploadResources();
            // The cast to Object passes the argument array as main's single parameter instead of
            // spreading it as varargs.
            Class.forName(job.getMainClass()).getMethod("main", String[].class).invoke(null, (Object) job.getMainClassArgs());
            // A SUCCEEDED state sends cleanup down its success path.
            JobStatus status = new JobStatus();
            status.state = JobStatus.JobState.SUCCEEDED;
            job.cleanup(status);
            return job.getJobType();
        } finally {
            // stop(0) returns at once, without waiting for open exchanges.
            governor.stop(0);
            JobConf.getInstance().put("file_store_location", fileStore);
        }
    }

    static Map<String, Object> jobConf(String pipelineJobType, String jobId) {
        // Sets up IW_HOME and the store before any job is saved or read.
        TestIwHome.init();
        Map<String, Object> conf = new HashMap<>();
        // In the error test this is an id with no stored document.
        conf.put("job_id", jobId);
        conf.put("pipeline_job_type", pipelineJobType);
        // Every job here is an AWB batch job on Spark run by admin; entity_type can be overridden
        // by callers.
        conf.put("awb_job_type", "AWB_BATCH");
        conf.put("execution_engine", "SPARK");
        conf.put("entity_type", "pipeline");
        conf.put("job_user", "admin");
        // A driver process has no model of another job; this JVM's job conf is shared by all drivers.
        conf.put("pipeline_model", null);
        return conf;
    }

    static Map<String, Object> pipelineJobConf(String pipelineJobType, String pipeline) {
        // Each call makes a new pipeline id, so tests share no pipeline unless they reuse a conf.
        String pipelineId = new ObjectId().toHexString();
        // The job document is saved under the new pipeline id before the conf refers to it.
        Map<String, Object> conf = jobConf(pipelineJobType, saveJob(pipelineJobType, pipelineId, new BasicDBObject()));
        conf.put("pipeline_id", pipelineId);
        conf.put("pipeline_name", "p_" + pipelineId);
        // May be null; run() then sends it as JSON null, since ObjectMapper writes null values by
        // default.
        conf.put("pipeline_model", pipeline);
        conf.put("pipeline_parameters", new HashMap<>());
        return conf;
    }

    /**
     * A job document as the platform stores it before the job is dispatched.
     */
    static String saveJob(String jobType, String entityId, BasicDBObject params) {
        // Returns the id that insert gives the new job document; createdBy matches job_user in
        // jobConf().
        return store().insert("jobs", new BasicDBObject("jobType", jobType).append("entityId", entityId).append("entityType", "pipeline")
                .append("createdBy", "admin").append("buildNumber", 1).append("params", params));
    }

    static MetaDataService store() {
        // A new service is built on every call, from the properties TestIwHome.init() returns.
        return MetadataAccessFactory.getInstance(Util.toProperties(TestIwHome.init())).getMetaDataService();
    }

    /**
     * Runs the driver's main on the base64 JSON of the job conf, as -jobConf.
     */
    static void run(Consumer<String[]> main, Map<String, Object> conf) throws Exception {
        // Null map values stay in the JSON as null fields.
        String json = new ObjectMapper().writeValueAsString(conf);
        // Base64 of the UTF-8 JSON, passed after the -jobConf flag.
        main.accept(new String[] {"-jobConf", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))});
    }

    static Set<String> rows(String table) {
        // Each row becomes "id:val"; as a set, duplicate rows count once and order is ignored.
        return TestIwHome.spark().table(table).collectAsList().stream()
                .map(row -> row.getAs("id") + ":" + row.getAs("val")).collect(Collectors.toSet());
    }

    /**
     * source (id, val) -> target keyed on id.
     */
    static String pipeline(String sourceTableId, String targetTable, String syncType) {
        // Each target table gets its own folder under IW_HOME/targets.
        String targetPath = TestIwHome.getHome().resolve("targets/" + targetTable).toString();
        // Placeholders in order: source input columns s_ fed from port P0, source outputs so_ fed
        // from s_, the source table id, target inputs t_ fed from so_ through P0, target outputs
        // to_ fed from t_, then schema, table, path and sync type. The natural key is always id.
        return String.format("{\"nodes\":{"
                + "\"source\":{\"id\":\"source\",\"name\":\"source\",\"type\":\"SOURCE_TABLE\",\"input_ports\":{\"P0\":{\"port_name\":\"P0\"}},"
                + "\"input_entities\":[%s],\"output_entities\":[%s],\"properties\":{\"entity_type\":\"source\",\"table_id\":\"%s\"}},"
                + "\"target\":{\"id\":\"target\",\"name\":\"target\",\"type\":\"TARGET\",\"input_ports\":{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"source\"}},"
                + "\"input_entities\":[%s],\"output_entities\":[%s],\"properties\":{\"hive_schema_name\":\"%s\",\"hive_table_name\":\"%s\","
                + "\"hdfs_path\":\"%s\",\"natural_key\":[\"id\"],\"sync_type\":\"%s\"},\"cache_properties\":{\"cache_enabled\":true}}},"
                + "\"pipeline_graph\":[{\"from\":\"source\",\"to\":\"target\"}]}",
                columns("s_", "{\"reference_type\":\"PORT\",\"reference_port_id\":\"P0\"}"),
                columns("so_", "{\"reference_type\":\"INPUT\",\"reference_id\":\"s_%s\"}"), sourceTableId,
                columns("t_", "{\"reference_type\":\"PORT\",\"reference_id\":\"so_%s\",\"reference_port_id\":\"P0\"}"),
                columns("to_", "{\"reference_type\":\"INPUT\",\"reference_id\":\"t_%s\"}"), SCHEMA, targetTable, targetPath, syncType);
    }

    /**
     * The pipeline with its target of SCD_2 type, carrying the SCD_2 audit columns.
     */
    static String scd2(String pipeline) {
        // %1$s reuses the first argument, so each audit column's id and name share the name, for
        // example to_ziw_active named ziw_active.
        String auditColumns = Stream.of("ziw_active", "ziw_target_start_timestamp", "ziw_target_end_timestamp", "ziw_updated_timestamp")
                .map(name -> String.format(",{\"id\":\"to_%s\",\"name\":\"%1$s\",\"entity_type\":\"COLUMN\","
                        + "\"mapping\":{\"reference_type\":\"NODE_OUTPUT\"}}", name))
                .collect(Collectors.joining());
        // "\"t_val\"}}]" occurs only at the end of the target output entities (the to_val
        // mapping), so the audit columns are appended there. scd_type is placed just before
        // natural_key in the target properties.
        return pipeline.replace("\"t_val\"}}]", "\"t_val\"}}" + auditColumns + "]").replace("\"natural_key\"", "\"scd_type\":\"SCD_2\",\"natural_key\"");
    }

    private static String columns(String prefix, String mapping) {
        // For id and val, fills the mapping's %s with the column name. For example, prefix so_
        // with a mapping of reference_id "s_%s" gives an entity with id so_id, name id and
        // reference_id s_id.
        return Arrays.stream(new String[] {"id", "val"}).map(name -> String.format(
                "{\"id\":\"%s%s\",\"name\":\"%s\",\"entity_type\":\"COLUMN\",\"mapping\":%s}", prefix, name, name, String.format(mapping, name)))
                .collect(Collectors.joining(","));
    }
}
