/*
 * Each test builds regions -> target with one load target type through build(), then reads back
 * what the target wrote. Some targets write JSON documents under a folder of the Spark warehouse
 * directory; others write tables of an embedded Derby database, opened through JDBC. The string
 * helpers at the bottom assemble the pipeline JSON, and the target's configuration is spliced in
 * as the last members of its node object. addTables must run first, because every pipeline reads
 * the regions table it registers.
 */
package io.milerix.awb.exec.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.impl.BatchPipelineJobDriver;
import io.milerix.awb.driver.impl.InteractivePipelineJobDriver;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.pipeline.builder.BatchPipelineBuilder;
import io.milerix.awb.pipeline.builder.InteractivePipelineBuilder;
import io.milerix.awb.pipeline.builder.MetadataImportBuilder;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.testsupport.TestIwHome;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Builds, on the Spark engine, a pipeline of a source table and a load target of each type, through
 * the batch planner and pipeline builder as the driver joins them, and reads what lands in the
 * target's store (the local stand-in of the store).
 */
class LoadTargetsTest {

    /** "secret", as a stored password. */
    private static final String PASSWORD = "c2VjcmV0";

    /**
     * Configuration template for a warehouse target in OVERWRITE build mode. The %s is the table
     * name, filled by both the build test and the view test.
     */
    private static final String REDSHIFT = "\"properties\":{\"build_mode\":\"OVERWRITE\",\"schema_name\":\"reports\",\"table_name\":\"%s\","
            + "\"natural_key\":[\"region\"],\"is_existing_table\":false,\"dist_style\":\"even\",\"compute_stats\":false,"
            + "\"data_connection_properties\":{\"username\":\"loader\",\"password\":\"" + PASSWORD + "\",\"end_point\":\"localhost:5439\","
            + "\"database_name\":\"dev\",\"s3_bucket_name\":\"staging\",\"s3_bucket_region\":\"us-east-1\"}}";

    /**
     * Table id of lt.regions, whose rows are (north, 380) and (south, 140).
     */
    private static String regionsId;

    @BeforeAll
    static void addTables() {
        regionsId = TestIwHome.addTable("lt", "regions", "SELECT * FROM VALUES ('north', 380), ('south', 140) AS t(region, total)");
    }

    @Test
    void keyStoreTargetWritesADocumentPerKeyReadThroughItsImposedTable() {
        build("MAPRDB_KEYSTORE_TARGET", "\"type\":\"MAPRDB\",\"properties\":{\"sync_type\":\"OVERWRITE\","
                + "\"imposed\":{\"schema_name\":\"kv\",\"table_name\":\"regions\"},"
                + "\"keystore_details\":{\"is_existing\":false,\"table_name\":\"/tables/regions\",\"id\":\"region\"}}");

        // The imposed table kv.regions exposes the written documents as rows.
        assertEquals(Set.of("north:380", "south:140"), values(TestIwHome.spark().table("kv.regions")));
        // Documents land as JSON under maprdb/tables/regions in the warehouse folder. There is one
        // per region key, so two.
        assertEquals(2, TestIwHome.spark().read().json(store("maprdb", "tables", "regions")).select("region").distinct().count());
    }

    @Test
    void snowflakeMergeReplacesTheRowsWithTheNaturalKeyOfARow() {
        Properties derby = new Properties();
        // Sets region's column type in the Derby table Spark creates, instead of leaving it to
        // Spark's default mapping.
        derby.setProperty("createTableColumnTypes", "region VARCHAR(100)");
        // Seeds the existing table with north = 1 and west = 7 before the merge build.
        TestIwHome.spark().sql("SELECT * FROM VALUES ('north', 1), ('west', 7) AS t(region, total)").write().mode(SaveMode.Overwrite)
                .jdbc(derbyUrl("snowflake", "DW"), "REPORTS.REGIONS", derby);

        build("SNOWFLAKE_TARGET", String.format("\"properties\":{\"build_mode\":\"MERGE\",\"database_name\":\"dw\",\"schema_name\":\"reports\","
                + "\"table_name\":\"regions\",\"natural_key\":[\"region\"],\"data_connection_properties\":{\"url\":\"localhost\","
                + "\"account\":\"test\",\"user_name\":\"loader\",\"password\":\"%s\",\"warehouse\":\"wh\"}}", PASSWORD));

        // The merge is on region: north's row is replaced with 380, south is added, and west,
        // absent from the source, stays at 7.
        assertEquals(Set.of("north:380", "south:140", "west:7"), warehouseValues("snowflake", "DW", "REPORTS.REGIONS"));
    }

    @Test
    void snowflakeTargetWithoutATableNameIsTheValidatorsError() {
        // The same properties minus table_name; the failure's message has to name the missing
        // property path.
        Exception e = assertThrows(Exception.class, () -> build("SNOWFLAKE_TARGET", String.format("\"properties\":{\"build_mode\":\"OVERWRITE\","
                + "\"database_name\":\"dw\",\"schema_name\":\"reports\",\"natural_key\":[\"region\"],\"data_connection_properties\":"
                + "{\"url\":\"localhost\",\"account\":\"test\",\"user_name\":\"loader\",\"password\":\"%s\",\"warehouse\":\"wh\"}}", PASSWORD)));

        assertTrue(e.getMessage().contains("properties.table_name"), e.toString());
    }

    @Test
    void cosmosDbAppendAddsADocumentWithANewIdPerRow() {
        build("COSMOS_DB_TARGET", "\"properties\":{\"build_mode\":\"APPEND\",\"database_name\":\"shop\",\"collection_name\":\"regions\","
                + "\"partition_key\":\"region\",\"is_existing_collection\":false,"
                + "\"data_connection_properties\":{\"end_point\":\"https://localhost:8081/\",\"master_key\":\"key\"}}");

        // Append writes one JSON document per source row under cosmosdb/shop/regions.
        Dataset<Row> documents = TestIwHome.spark().read().json(store("cosmosdb", "shop", "regions"));
        assertEquals(Set.of("north:380", "south:140"), values(documents));
        // Each row received a distinct id, so the two documents give two ids.
        assertEquals(2, documents.select("id").distinct().count());
    }

    @Test
    void azureDwOverwriteWritesTheRowsWithTheirAuditColumn() {
        // Passes an extra ziw_row_id output column, filled by the engine, besides region and
        // total. Non-empty extra columns must start with a comma.
        build("AZURE_SQL_DATAWAREHOUSE_TABLE", String.format("\"properties\":{\"build_mode\":\"OVERWRITE\",\"schema_name\":\"reports\","
                + "\"table_name\":\"regions\",\"natural_key\":[\"region\"],\"data_connection_properties\":{\"server_name\":\"localhost\","
                + "\"user_name\":\"loader\",\"password\":\"%s\",\"warehouse\":\"dw\",\"additional_params\":\"encrypt=false\"},"
                + "\"indexing_details\":{\"indexing_type\":\"heap\",\"index_column_names\":[]},"
                + "\"distribution_details\":{\"distribution_type\":\"round_robin\",\"hash_column_name\":\"\"},\"partition_details\":{}}", PASSWORD),
                "," + column("to_ziw_row_id", "ziw_row_id", "{\"reference_type\":\"NODE_OUTPUT\"}"));

        // The tables are read under upper-case names, although the configuration gives reports and
        // regions in lower case.
        assertEquals(Set.of("north:380", "south:140"), warehouseValues("sqldw", "dw", "REPORTS.REGIONS"));
        assertEquals(2, warehouse("sqldw", "dw", "REPORTS.REGIONS").select("ziw_row_id").distinct().count());

        // Without the optional distribution and partition details.
        build("AZURE_SQL_DATAWAREHOUSE_TABLE", String.format("\"properties\":{\"build_mode\":\"OVERWRITE\",\"schema_name\":\"reports\","
                + "\"table_name\":\"plain_regions\",\"natural_key\":[\"region\"],\"data_connection_properties\":{\"server_name\":\"localhost\","
                + "\"user_name\":\"loader\",\"password\":\"%s\",\"warehouse\":\"dw\"},"
                + "\"indexing_details\":{\"indexing_type\":\"heap\",\"index_column_names\":[]}}", PASSWORD), "");
        // The plain_regions table loads the same rows without the optional distribution and
        // partition sections.
        assertEquals(Set.of("north:380", "south:140"), warehouseValues("sqldw", "dw", "REPORTS.PLAIN_REGIONS"));
    }

    @Test
    void redshiftOverwriteWritesTheRows() {
        build("REDSHIFT_TARGET", String.format(REDSHIFT, "regions"));

        // Read back from the redshift/dev Derby database.
        assertEquals(Set.of("north:380", "south:140"), warehouseValues("redshift", "dev", "REPORTS.REGIONS"));
    }

    @Test
    void viewingALoadTargetReturnsItsRowsWithoutWritingItsStore() throws Exception {
        // An interactive job with no saved job entity. The table name viewed is used only here, so
        // any write to it would show up below.
        JobContext jobContext = TestIwHome.newJobContext(JobType.AWB_INTERACTIVE, "view-target", pipeline("REDSHIFT_TARGET",
                String.format(REDSHIFT, "viewed"), ""));
        jobContext.setViewNodeId("target");
        // Asks for the node's data, up to 100 rows, instead of a build.
        jobContext.setGetData(true);
        jobContext.setRowLimit(100);
        new InteractivePipelineJobDriver().prepare(jobContext);
        ExecutionResult result = new InteractivePipelineBuilder().buildPipeline(jobContext);

        // Maps each output entity's name to its column values. The names region and total are
        // distinct, so toMap does not clash.
        Map<String, List<String>> data = result.getOutputEntities().values().stream()
                .collect(Collectors.toMap(ExecutionResult.EntityResponse::getName, ExecutionResult.EntityResponse::getData));
        assertEquals(Set.of("north", "south"), new HashSet<>(data.get("region")));
        // No table was created in the warehouse database, so reading REPORTS.VIEWED fails.
        assertThrows(Exception.class, () -> warehouse("redshift", "dev", "REPORTS.VIEWED").count());
    }

    private static void build(String targetType, String configuration) {
        // Builds with no extra output columns.
        build(targetType, configuration, "");
    }

    /**
     * Runs a batch build of regions -> target of the given type and configuration, whose output
     * columns are region, total and the given ones.
     */
    private static void build(String targetType, String configuration, String extraColumns) {
        JobEntity job = new JobEntity();
        job.setJobType("pipeline_build");
        job.setParams(new PipelineParams());
        // Saving the job entity supplies the job id; the context made for it carries the pipeline
        // JSON.
        JobContext jobContext = TestIwHome.newJobContext(JobType.AWB_BATCH, MetadataAccessFactory.getJob().save(job),
                pipeline(targetType, configuration, extraColumns));
        // Marks the job as a pipeline build before preparation.
        jobContext.getJobConf().setEntityJobType("pipeline_build");
        // Preparation, metadata import and building run in this order on one context.
        new BatchPipelineJobDriver().prepare(jobContext);
        new MetadataImportBuilder().importMetadata(jobContext);
        new BatchPipelineBuilder().buildPipeline(jobContext);
    }

    private static String pipeline(String targetType, String configuration, String extraColumns) {
        // The source node regions reads its port directly, as r_ columns with no reference id, and
        // passes them on as ro_. The target names regions as its port P0 node. Its t_ inputs link
        // to ro_, and its to_ outputs pass t_ on, followed by extraColumns.
        String nodes = String.join(",",
                node("regions", "SOURCE_TABLE", "{\"P0\":{\"port_name\":\"P0\"}}", links("r_", null, "P0", "region", "total"),
                        inputs("ro_", "r_", "region", "total"), String.format("\"properties\":{\"entity_type\":\"source\",\"table_id\":\"%s\"}", regionsId)),
                node("target", targetType, "{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"regions\"}}", links("t_", "ro_", "P0", "region", "total"),
                        inputs("to_", "t_", "region", "total") + extraColumns, configuration));
        // A single edge, regions -> target.
        return String.format("{\"nodes\":{%s},\"pipeline_graph\":[{\"from\":\"regions\",\"to\":\"target\"}]}", nodes);
    }

    private static Set<String> values(Dataset<Row> rows) {
        List<Row> list = rows.collectAsList();
        // Rows become region:total strings, such as north:380; duplicates collapse in the set.
        return list.stream().map(row -> row.getAs("region") + ":" + row.getAs("total")).collect(Collectors.toSet());
    }

    /** The folder of a stand-in store on this machine. */
    private static String store(String store, String... names) {
        // The warehouse setting may be a file: URI; Hadoop's Path yields its plain path part.
        String warehouse = new org.apache.hadoop.fs.Path(TestIwHome.spark().conf().get("spark.sql.warehouse.dir")).toUri().getPath();
        Path folder = Paths.get(warehouse, store);
        // For example, store("cosmosdb", "shop", "regions") resolves to the warehouse folder plus
        // cosmosdb/shop/regions.
        for (String name : names) {
            folder = folder.resolve(name);
        }
        return folder.toString();
    }

    private static String derbyUrl(String store, String database) {
        // create=true makes Derby create the database folder on the first connection if it does
        // not exist.
        return String.format("jdbc:derby:%s;create=true", store(store, database));
    }

    private static Dataset<Row> warehouse(String store, String database, String table) {
        // Reads the table through JDBC with no extra properties; the read fails if the table does
        // not exist.
        return TestIwHome.spark().read().jdbc(derbyUrl(store, database), table, new Properties());
    }

    private static Set<String> warehouseValues(String store, String database, String table) {
        return values(warehouse(store, database, table));
    }

    private static String node(String id, String type, String ports, String inputs, String outputs, String configuration) {
        // configuration is appended raw as the last members of the node object, so it must be one
        // or more key:value pairs without enclosing braces.
        return String.format("\"%s\":{\"id\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"input_ports\":%s,\"input_entities\":[%s],"
                + "\"output_entities\":[%s],%s}", id, id, id, type, ports, inputs, outputs, configuration);
    }

    private static String column(String id, String name, String mapping) {
        // mapping is inserted as raw JSON.
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"entity_type\":\"COLUMN\",\"mapping\":%s}", id, name, mapping);
    }

    /** Input columns linked to the parent's output columns of the same names (source columns read through the port without one). */
    private static String links(String prefix, String parentPrefix, String port, String... names) {
        // For example, links("t_", "ro_", "P0", "region") gives t_region, pointing at ro_region on
        // port P0.
        return Arrays.stream(names).map(name -> column(prefix + name, name, parentPrefix == null
                ? String.format("{\"reference_type\":\"PORT\",\"reference_port_id\":\"%s\"}", port)
                : String.format("{\"reference_type\":\"PORT\",\"reference_id\":\"%s%s\",\"reference_port_id\":\"%s\"}", parentPrefix, name, port)))
                .collect(Collectors.joining(","));
    }

    /** Output columns passing on the node's input columns of the same names. */
    private static String inputs(String prefix, String inputPrefix, String... names) {
        // For example, inputs("to_", "t_", "region") gives to_region, mapped to the input column
        // t_region.
        return Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"INPUT\",\"reference_id\":\"%s%s\"}", inputPrefix, name))).collect(Collectors.joining(","));
    }
}
