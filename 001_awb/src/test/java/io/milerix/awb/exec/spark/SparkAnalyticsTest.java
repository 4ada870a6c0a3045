package io.milerix.awb.exec.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.impl.BatchPipelineJobDriver;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.metadata.AwbMetastoreConstants;
import io.milerix.awb.pipeline.builder.BatchPipelineBuilder;
import io.milerix.awb.pipeline.builder.MetadataImportBuilder;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.engine.MachineLearningEngine;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.testsupport.TestIwHome;
import io.milerix.awb.utils.Util;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job.params.PipelineParams;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Row;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Trains a logistic regression on points (x is 10 where the label is 1, else 0) with each ML
 * engine, viewed, or built as a batch that writes the predictions and exports the model, which an
 * import node then scores the points with; through the planners as the drivers join them.
 */
class SparkAnalyticsTest {

    private static String pointsId;

    @BeforeAll
    static void addTable() {
        JobConf jobConf = TestIwHome.init();
        // Model paths are local paths; models are written to the job's staging folder first.
        jobConf.put("iw_hdfs_prefix", "file://");
        jobConf.setDTRemoteSparkLocalStagingDir(TestIwHome.getHome().resolve("staging").toString());
        jobConf.put("dt_local_temp_dir", TestIwHome.getHome().resolve("tmp").toString());
        pointsId = TestIwHome.addTable("ml", "points", "SELECT id, CAST(IF(id % 2 = 0, 10, 0) AS DOUBLE) AS x, IF(id % 2 = 0, 1, 0) AS label FROM range(1, 13)");
    }

    @AfterAll
    static void resetEngine() {
        TestIwHome.init().setMlEngine(null);
    }

    @ParameterizedTest
    @EnumSource(MachineLearningEngine.class)
    void viewedModelPredictsTheLabelOfTheTestRows(MachineLearningEngine engine) throws Exception {
        Map<String, List<String>> columns = view(engine, "model", trainingPipeline("label", false));

        assertTrue(columns.get("pred").size() > 0);
        assertEquals(doubles(columns.get("label")), doubles(columns.get("pred")), columns.toString());
    }

    @ParameterizedTest
    @EnumSource(MachineLearningEngine.class)
    void exportedModelScoresTheSameRowsOnImport(MachineLearningEngine engine) throws Exception {
        String modelId = exportModel(engine, pointsId, engine.name());

        Map<String, List<String>> columns = view(engine, "scored", importPipeline(modelId));
        assertEquals(doubles(columns.get("label")), doubles(columns.get("pred")), columns.toString());
        Map<Long, Double> scored = new HashMap<>();
        for (int i = 0; i < columns.get("id").size(); i++) {
            scored.put(Long.valueOf(columns.get("id").get(i)), Double.valueOf(columns.get("pred").get(i)));
        }
        assertEquals(12, scored.size());
        List<Row> predicted = TestIwHome.spark().table("ml.predicted_" + engine).collectAsList();
        assertTrue(predicted.size() > 0);
        predicted.forEach(row -> assertEquals(scored.get(row.<Long>getAs("id")), Double.valueOf(row.getAs("pred").toString()), row.toString()));
    }

    @Test
    void viewAfterChoosingAnotherModelScoresWithIt() throws Exception {
        String invertedId = TestIwHome.addTable("ml", "inverted_points", "SELECT id, x, 1 - label AS label FROM ml.points");
        String pipelineId = new ObjectId().toHexString();
        String first = importPipeline(exportModel(MachineLearningEngine.SPARK, pointsId, "first"));
        String inverted = importPipeline(exportModel(MachineLearningEngine.SPARK, invertedId, "inverted"));
        TestIwHome.init().setMlEngine(MachineLearningEngine.SPARK.name());
        Map<String, List<String>> columns = TestIwHome.view(pipelineId, first, "scored");
        assertEquals(doubles(columns.get("label")), doubles(columns.get("pred")), columns.toString());

        columns = TestIwHome.view(pipelineId, inverted, "scored");
        // The model of the inverted labels predicts 1 - label.
        assertEquals(doubles(columns.get("label")).stream().map(label -> 1 - label).collect(Collectors.toList()), doubles(columns.get("pred")), columns.toString());
    }

    @Test
    void labelThatIsNoColumnIsTheNodesError() {
        Exception e = assertThrows(Exception.class, () -> view(MachineLearningEngine.SPARK, "model", trainingPipeline("labl", false)));

        PipelineNode offender = Throwables.getCausalChain(e).stream().filter(PipelineExecutionException.class::isInstance)
                .map(cause -> ((PipelineExecutionException) cause).getPrimeOffender()).findFirst().orElseThrow();
        assertEquals("model", offender.getId());
        assertTrue(offender.getErrors().getErrors().toString().contains("properties.label"), offender.getErrors().getErrors().toString());
    }

    private static List<Double> doubles(List<String> values) {
        return values.stream().map(Double::valueOf).collect(Collectors.toList());
    }

    /**
     * The viewed node's rows, by column name.
     */
    private static Map<String, List<String>> view(MachineLearningEngine engine, String nodeId, String pipeline) throws Exception {
        TestIwHome.init().setMlEngine(engine.name());
        return TestIwHome.view(pipeline, nodeId);
    }

    /**
     * Builds the training pipeline with its export on the table, and returns the id of the exported
     * model's document.
     */
    private static String exportModel(MachineLearningEngine engine, String tableId, String name) {
        String home = TestIwHome.getHome().toString();
        JobContext batchContext = batchContext(engine, trainingPipeline("label", true).replace(pointsId, tableId).replace("ENGINE", name)
                .replace("MODEL_PATH", home + "/models/points_" + name).replace("TARGET_PATH", home + "/targets/predicted_" + name));
        new MetadataImportBuilder().importMetadata(batchContext);
        new BatchPipelineBuilder().buildPipeline(batchContext);
        DBObject model = MetadataAccessFactory.getInstance(Util.toProperties(TestIwHome.init())).getMetaDataService()
                .findOne(AwbMetastoreConstants.COLLECTION_ANALYTICS_MODELS, new BasicDBObject("pipelineId", batchContext.getPipelineId()));
        assertNotNull(model);
        return model.get("_id").toString();
    }

    private static JobContext batchContext(MachineLearningEngine engine, String pipeline) {
        TestIwHome.init().setMlEngine(engine.name());
        JobEntity job = new JobEntity();
        job.setJobType("pipeline_build");
        job.setParams(new PipelineParams());
        JobContext jobContext = TestIwHome.newJobContext(JobType.AWB_BATCH, MetadataAccessFactory.getJob().save(job), pipeline);
        jobContext.getJobConf().setEntityJobType("pipeline_build");
        new BatchPipelineJobDriver().prepare(jobContext);
        return jobContext;
    }

    private static String trainingPipeline(String label, boolean export) {
        String nodes = source() + "," + node("model", "ANALYTICS_LOGISTIC_REGRESSION", port("points"),
                links("m_", "po_", "id", "x", "label"), inputs("mo_", "m_", "id", "x", "label") + "," + prediction("mo_pred"),
                String.format("{\"training_split\":50,\"features\":[\"x\"],\"label\":\"%s\",\"prediction_column\":\"pred\","
                        + "\"maximum_iterations\":100,\"alpha\":0.5,\"lambda\":0.001}", label));
        String edges = "{\"from\":\"points\",\"to\":\"model\"}";
        if (export) {
            nodes += "," + node("export", "ANALYTICS_MODEL_EXPORT", port("model"),
                    typed(links("e_", "mo_", "x"), "FEATURE") + "," + typed(links("e_", "mo_", "pred"), "PREDICTION"),
                    typed(inputs("eo_", "e_", "x"), "FEATURE") + "," + typed(inputs("eo_", "e_", "pred"), "PREDICTION"),
                    "{\"analytics_model_name\":\"points\",\"analytics_model_hdfs_base_path\":\"MODEL_PATH\"}");
            nodes += "," + node("predicted", "TARGET", port("model"), links("t_", "mo_", "id", "pred"), inputs("to_", "t_", "id", "pred"),
                    "{\"hive_schema_name\":\"ml\",\"hive_table_name\":\"predicted_ENGINE\",\"hdfs_path\":\"TARGET_PATH\",\"natural_key\":[\"id\"],\"sync_type\":\"OVERWRITE\"}");
            edges += ",{\"from\":\"model\",\"to\":\"export\"},{\"from\":\"model\",\"to\":\"predicted\"}";
        }
        return String.format("{\"nodes\":{%s},\"pipeline_graph\":[%s]}", nodes, edges);
    }

    private static String importPipeline(String modelId) {
        String nodes = source() + "," + node("scored", "ANALYTICS_MODEL_IMPORT", port("points"),
                links("s_", "po_", "id", "x", "label"), inputs("so_", "s_", "id", "x", "label") + "," + prediction("so_pred"),
                String.format("{\"analytics_model_id\":\"%s\"}", modelId));
        return String.format("{\"nodes\":{%s},\"pipeline_graph\":[{\"from\":\"points\",\"to\":\"scored\"}]}", nodes);
    }

    private static String source() {
        return node("points", "SOURCE_TABLE", "{\"P0\":{\"port_name\":\"P0\"}}",
                Arrays.stream(new String[]{"id", "x", "label"}).map(name -> column("p_" + name, name, "{\"reference_type\":\"PORT\",\"reference_port_id\":\"P0\"}"))
                        .collect(Collectors.joining(",")),
                inputs("po_", "p_", "id", "x", "label"), String.format("{\"entity_type\":\"source\",\"table_id\":\"%s\"}", pointsId));
    }

    private static String node(String id, String type, String ports, String inputs, String outputs, String properties) {
        return String.format("\"%s\":{\"id\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"input_ports\":%s,\"input_entities\":[%s],"
                + "\"output_entities\":[%s],\"properties\":%s}", id, id, id, type, ports, inputs, outputs, properties);
    }

    private static String port(String parentId) {
        return String.format("{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"%s\"}}", parentId);
    }

    private static String column(String id, String name, String mapping) {
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"entity_type\":\"COLUMN\",\"mapping\":%s}", id, name, mapping);
    }

    /** The column the model writes its predictions to. */
    private static String prediction(String id) {
        return column(id, "pred", "{\"reference_type\":\"NODE_OUTPUT\"}");
    }

    private static String typed(String column, String columnType) {
        return column.replace("\"entity_type\"", String.format("\"entity_attributes\":{\"column_type\":[\"%s\"]},\"entity_type\"", columnType));
    }

    /** Input columns linked to the parent's output columns of the same names. */
    private static String links(String prefix, String parentPrefix, String... names) {
        return Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"PORT\",\"reference_id\":\"%s%s\",\"reference_port_id\":\"P0\"}", parentPrefix, name)))
                .collect(Collectors.joining(","));
    }

    /** Output columns passing on the node's input columns of the same names. */
    private static String inputs(String prefix, String inputPrefix, String... names) {
        return Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"INPUT\",\"reference_id\":\"%s%s\"}", inputPrefix, name))).collect(Collectors.joining(","));
    }
}
