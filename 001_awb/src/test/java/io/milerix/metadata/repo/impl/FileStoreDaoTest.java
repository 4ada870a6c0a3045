/*
 * Exercises TableRepository, ControlTableDAO and JobDAO over a FileMetadataStore kept in a
 * temporary directory. Each test gets a new directory and therefore an empty store. Tables are
 * saved, then looked up by id and by schema and table name, and saving again overwrites the stored
 * record. Control records come back newest first, and the latest successful one keeps its
 * watermarks. A job update that carries only an id and one field leaves the other stored fields as
 * they were.
 */
package io.milerix.metadata.repo.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mongodb.BasicDBObject;

import io.milerix.awb.metadata.FileMetadataStore;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.impl.dto.control_table.ControlTableEntity;
import io.milerix.metadata.impl.dto.control_table.watermark.WatermarkEntity;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.SampleJobParams;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreDaoTest {

    /**
     * JUnit injects a new directory for each test, so records never leak from one test into the
     * next.
     */
    @TempDir
    Path dir;

    private MetaDataService store;

    @BeforeEach
    void createStore() {
        Properties properties = new Properties();
        // The store keeps its data under the directory given by file_store_location.
        properties.setProperty("file_store_location", dir.toString());
        store = new FileMetadataStore(properties);
    }

    @Test
    void tableIsFoundByIdAndByNamesAndSavedAgainInPlace() {
        TableRepository tables = new TableRepository(store, "tables");
        PipelineTableEntity table = new PipelineTableEntity();
        table.setPipelineId("p1");
        table.setTargetNodeId("n1");
        TableEntityConfiguration configuration = new TableEntityConfiguration();
        configuration.setTargetSchemaName("sales");
        configuration.setTargetTableName("orders");
        table.setConfiguration(configuration);
        // The returned id is what getOne looks up below.
        String tableId = tables.saveTable(table);

        PipelineTableEntity byId = tables.getOne(tableId);
        // The name set as the target table name is read back through getTableName on the reloaded
        // configuration.
        assertEquals("orders", ((TableEntityConfiguration) byId.getConfiguration()).getTableName());
        // The parent entity type was never set, yet it comes back as the default.
        assertEquals(PipelineTableEntity.ENTITY_TYPE_DEFAULT, byId.getParentEntityType());
        assertEquals(tableId, tables.getOne("sales", "orders").getId());

        // a converted table without id is written over the stored one with its names
        table.setRowCount(5L);
        assertEquals(tableId, tables.saveTable(table));
        // The row count of the second save is what is now stored under the same id.
        assertEquals(5L, tables.getExistingTableCount(table));
        // Only one record for pipeline p1 exists, so the second save did not add a copy.
        assertEquals(1, tables.getTables("p1").size());

        // An id that was never stored, freshly generated here, gives null rather than an
        // exception.
        assertNull(tables.getOne(new ObjectId().toHexString()));
        assertNull(tables.findTable("sales", "customers"));
    }

    @Test
    void latestSuccessfulControlRecordKeepsItsWatermarks() {
        ControlTableDAO controlTable = new ControlTableDAO(store, "control_table");
        // A real ObjectId hex string is used because the sync query below converts it back into an
        // ObjectId.
        String pipelineId = new ObjectId().toHexString();
        controlTable.save(controlRecord(pipelineId, true, 1000L, "10"));
        controlTable.save(controlRecord(pipelineId, true, 3000L, "30"));
        // End times of 1000, 3000 and 4000 ms. The newest record failed and carries no watermarks.
        controlTable.save(controlRecord(pipelineId, false, 4000L, null));

        List<ControlTableEntity> records = controlTable.getAndSort(pipelineId, "AWB_BATCH");
        assertEquals(3, records.size());
        // Sorting puts the newest record (the failure at 4000 ms) first.
        assertFalse(records.get(0).getSuccess());
        // The failed record is skipped, and the success at 3000 ms wins over the one at 1000 ms,
        // so its high watermark is "30".
        ControlTableEntity latestSuccess = AwbUtil.getLatestSuccessControlRecord(records);
        assertEquals("30", latestSuccess.getWatermarks().get("source1").getHighWatermark());
        // stored under the keys the file store sync queries control records with
        BasicDBObject syncQuery = new BasicDBObject("pipelineId", new ObjectId(pipelineId)).append("jobType", "AWB_BATCH");
        // All three records match on an ObjectId pipelineId and the job type, so the DAO stores
        // the id in that form.
        assertEquals(3, store.find("control_table", syncQuery).size());
    }

    @Test
    void partialJobUpdateKeepsTheOtherFields() {
        JobDAO jobs = new JobDAO(store, "jobs");
        JobEntity job = new JobEntity();
        job.setEntityId("p1");
        job.setJobType("generate_sample");
        job.setCreatedBy("alice");
        SampleJobParams params = new SampleJobParams();
        params.setBatchEngine("SPARK");
        job.setParams(params);
        // Saving gives the new id that the partial update below targets.
        String jobId = jobs.save(job);

        // as ProgressUtil writes the progress: an entity holding the id and one field
        JobEntity progress = new JobEntity();
        progress.setId(jobId);
        progress.setPercentCompleted(40);
        // Every field except the id and the percentage is null or unset on this entity.
        jobs.update(progress);

        JobEntity stored = jobs.getOne(jobId);
        assertEquals(40, stored.getPercentCompleted());
        assertEquals("alice", stored.getCreatedBy());
        // The params keep their SampleJobParams type after the merge, so the cast holds.
        assertEquals("SPARK", ((SampleJobParams) stored.getParams()).getBatchEngine());
        // A field map queries by entityId, and it finds the job saved above.
        assertEquals(jobId, jobs.get(Collections.singletonMap("entityId", "p1")).get(0).getId());
        assertNull(jobs.getOne(new ObjectId().toHexString()));
    }

    /**
     * endTime is in milliseconds since the epoch. A null highWatermark leaves the record with no
     * watermarks map.
     */
    private static ControlTableEntity controlRecord(String pipelineId, boolean success, long endTime, String highWatermark) {
        ControlTableEntity record = new ControlTableEntity();
        record.setPipelineId(pipelineId);
        record.setJobType("AWB_BATCH");
        record.setSuccess(success);
        record.setEndDate(new Date(endTime));
        if (highWatermark != null) {
            WatermarkEntity watermark = new WatermarkEntity();
            watermark.setHighWatermark(highWatermark);
            record.setWatermarks(Collections.singletonMap("source1", watermark));
        }
        return record;
    }
}
