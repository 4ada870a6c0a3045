/*
 * Builds pipelines as JSON strings from small node helpers, runs them with a chosen ML engine
 * through TestIwHome views or the batch build steps, and checks the predictions against the label.
 * The source node always reads pointsId, so a test points it at another table by replacing that id
 * in the string; exportModel also replaces the ENGINE and MODEL_PATH placeholders. view and build
 * set the engine on the conf from TestIwHome.init() before each run, and it stays set until the
 * next call or resetEngine; tests that pass a pipeline id to TestIwHome.view set it themselves.
 * Export tests find the saved model document by the build's pipeline id and hand its id to an
 * import node.
 */
package io.milerix.awb.exec.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.awb.Constants;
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

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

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
 * import node then scores the points with; through the planners as the drivers join them. The
 * builds whose target takes the label and the predictions but not x show that a model reads its
 * feature all the same.
 */
class SparkAnalyticsTest {

    /**
     * The label column is left as %s so a test can pass a name that is no column;
     * prediction_column pred matches the column that prediction() declares on the model node.
     */
    private static final String LOGISTIC_REGRESSION = "{\"training_split\":50,\"features\":[\"x\"],\"label\":\"%s\","
            + "\"prediction_column\":\"pred\",\"maximum_iterations\":100,\"alpha\":0.5,\"lambda\":0.001}";

    /**
     * Id of ml.points, set once in addTable; source() always reads it, so other tables are used by
     * replacing this id in a pipeline string.
     */
    private static String pointsId;

    @BeforeAll
    static void addTable() {
        JobConf jobConf = TestIwHome.init();
        // Model paths are local paths; models are written to the job's staging folder first.
        jobConf.put("iw_hdfs_prefix", "file://");
        jobConf.setDTRemoteSparkLocalStagingDir(TestIwHome.getHome().resolve("staging").toString());
        jobConf.put("dt_local_temp_dir", TestIwHome.getHome().resolve("tmp").toString());
        // range(1, 13) gives ids 1 to 12: even ids get x 10 and label 1, odd ids x 0 and label 0,
        // so x alone separates the labels, six rows each.
        pointsId = TestIwHome.addTable("ml", "points", "SELECT id, CAST(IF(id % 2 = 0, 10, 0) AS DOUBLE) AS x, IF(id % 2 = 0, 1, 0) AS label FROM range(1, 13)");
    }

    @AfterAll
    static void resetEngine() {
        // Clears the engine that view and build leave on the conf, so later tests don't run with
        // the last engine used here.
        TestIwHome.init().setMlEngine(null);
    }

    @ParameterizedTest
    @EnumSource(MachineLearningEngine.class)
    void viewedModelPredictsTheLabelOfTheTestRows(MachineLearningEngine engine) throws Exception {
        // Label column "label" and no export; the view returns the model node's columns by name.
        Map<String, List<String>> columns = view(engine, "model", trainingPipeline("label", false));

        assertTrue(columns.get("pred").size() > 0);
        // The lists compare in row order, so each viewed row's prediction must equal its own
        // label; parsing both as doubles lets "1" and "1.0" match.
        assertEquals(doubles(columns.get("label")), doubles(columns.get("pred")), columns.toString());
    }

    @ParameterizedTest
    @EnumSource(MachineLearningEngine.class)
    void exportedModelScoresTheSameRowsOnImport(MachineLearningEngine engine) throws Exception {
        // The engine's name as the model name puts the model at models/points_<ENGINE> and the
        // training predictions in ml.predicted_<ENGINE>.
        String modelId = exportModel(engine, pointsId, engine.name());

        // With no table the import pipeline has no target, and the view shows the scored node's
        // rows.
        Map<String, List<String>> columns = view(engine, "scored", importPipeline(modelId, null));
        assertEquals(doubles(columns.get("label")), doubles(columns.get("pred")), columns.toString());
        Map<Long, Double> scored = new HashMap<>();
        for (int i = 0; i < columns.get("id").size(); i++) {
            scored.put(Long.valueOf(columns.get("id").get(i)), Double.valueOf(columns.get("pred").get(i)));
        }
        // Ids 1 to 12 are unique, so 12 entries means the import scored every point.
        assertEquals(12, scored.size());
        List<Row> predicted = TestIwHome.spark().table("ml.predicted_" + engine).collectAsList();
        assertTrue(predicted.size() > 0);
        // Every row the training build wrote must carry the prediction that the imported model
        // gives for the same id; id is read as a Long to match the map's keys.
        predicted.forEach(row -> assertEquals(scored.get(row.<Long>getAs("id")), Double.valueOf(row.getAs("pred").toString()), row.toString()));
        if (engine == MachineLearningEngine.SPARK) {
            // Only the SPARK engine is checked for a PMML file in its model folder.
            assertTrue(Files.readString(TestIwHome.getHome().resolve("models/points_SPARK").resolve(Constants.DT_PMML_FILE_NAME)).contains("<PMML"));
        }

        // A build of the import whose target doesn't take the feature x.
        build(engine, importPipeline(modelId, "rescored_" + engine));
        // At least 12 rows, each with pred equal to label, although the target's columns leave out
        // x.
        assertPredictsTheLabel("rescored_" + engine, 12);
    }

    @Test
    void h2oImportScoresARowWithANullFeature() throws Exception {
        String modelId = exportModel(MachineLearningEngine.H2O, pointsId, "nulls");
        // The same points, except that x is null at id 5; the model was trained on the full points
        // table.
        String nullsId = TestIwHome.addTable("ml", "nulls", "SELECT id, IF(id = 5, NULL, CAST(IF(id % 2 = 0, 10, 0) AS DOUBLE)) AS x, IF(id % 2 = 0, 1, 0) AS label FROM range(1, 13)");

        // Replacing pointsId points the source node at the nulls table; all 12 rows, including the
        // null one, must come back with a prediction.
        Map<String, List<String>> columns = view(MachineLearningEngine.H2O, "scored", importPipeline(modelId, null).replace(pointsId, nullsId));
        assertEquals(12, columns.get("pred").size(), columns.toString());
    }

    @ParameterizedTest
    @EnumSource(MachineLearningEngine.class)
    void builtModelsReadTheFeatureTheirTargetDoesNotTake(MachineLearningEngine engine) throws Exception {
        build(engine, modelPipeline("ANALYTICS_LOGISTIC_REGRESSION", String.format(LOGISTIC_REGRESSION, "label"), "lr_" + engine));
        build(engine, modelPipeline("ANALYTICS_K_MEANS_CLUSTERING",
                "{\"features\":[\"x\"],\"prediction_column\":\"pred\",\"maximum_iterations\":20,\"number_of_centroids\":2}", "km_" + engine));

        // Only one row is required here, against 12 for the import's target.
        assertPredictsTheLabel("lr_" + engine, 1);
        // One cluster per label, whichever numbers k-means gives them.
        List<Row> clusters = TestIwHome.spark().table("ml.km_" + engine).select("label", "pred").distinct().collectAsList();
        assertEquals(2, clusters.size(), clusters.toString());
        // Two distinct (label, pred) pairs with two distinct preds means each label falls in
        // exactly one cluster and the two labels get different clusters.
        assertEquals(2, clusters.stream().map(row -> row.get(1)).distinct().count(), clusters.toString());
    }

    @Test
    void viewAfterChoosingAnotherModelScoresWithIt() throws Exception {
        // Each row's label is flipped: even ids get 0 and odd ids 1, with the same x.
        String invertedId = TestIwHome.addTable("ml", "inverted_points", "SELECT id, x, 1 - label AS label FROM ml.points");
        // A single pipeline id is shared by both views below.
        String pipelineId = new ObjectId().toHexString();
        String first = importPipeline(exportModel(MachineLearningEngine.SPARK, pointsId, "first"), null);
        // The two imports differ only in analytics_model_id; the inverted model is trained under
        // the name "inverted", with its own path and target table.
        String inverted = importPipeline(exportModel(MachineLearningEngine.SPARK, invertedId, "inverted"), null);
        // TestIwHome.view with a pipeline id doesn't go through view(), so the engine is set here.
        TestIwHome.init().setMlEngine(MachineLearningEngine.SPARK.name());
        Map<String, List<String>> columns = TestIwHome.view(pipelineId, first, "scored");
        assertEquals(doubles(columns.get("label")), doubles(columns.get("pred")), columns.toString());

        columns = TestIwHome.view(pipelineId, inverted, "scored");
        // The model of the inverted labels predicts 1 - label.
        assertEquals(doubles(columns.get("label")).stream().map(label -> 1 - label).collect(Collectors.toList()), doubles(columns.get("pred")), columns.toString());
    }

    /**
     * A view on another ML engine, under the same pipeline id, trains on that engine: it gives what
     * a view on a new pipeline id gives.
     */
    @Test
    void viewOnAnotherMlEngineTrainsWithIt() throws Exception {
        String pipelineId = new ObjectId().toHexString();
        String pipeline = trainingPipeline("label", false);
        TestIwHome.init().setMlEngine(MachineLearningEngine.SPARK.name());
        // Trains under pipelineId on SPARK; this result is not checked.
        TestIwHome.view(pipelineId, pipeline, "model");

        // view() switches the engine to H2O and runs without a pipeline id.
        Map<String, String> h2o = predictionsById(view(MachineLearningEngine.H2O, "model", pipeline));
        // The engine is still H2O here, so a repeat view under the SPARK-trained id must give
        // H2O's predictions, id by id.
        assertEquals(h2o, predictionsById(TestIwHome.view(pipelineId, pipeline, "model")));
    }

    @Test
    void labelOrFeatureThatIsNoColumnIsTheNodesError() {
        // "labl" names no column of the points.
        Exception e = assertThrows(Exception.class, () -> view(MachineLearningEngine.SPARK, "model", trainingPipeline("labl", false)));

        // The first PipelineExecutionException in the cause chain names the failing node;
        // orElseThrow fails the test if there is none.
        PipelineNode offender = Throwables.getCausalChain(e).stream().filter(PipelineExecutionException.class::isInstance)
                .map(cause -> ((PipelineExecutionException) cause).getPrimeOffender()).findFirst().orElseThrow();
        assertEquals("model", offender.getId());
        assertTrue(offender.getErrors().getErrors().toString().contains("properties.label"), offender.getErrors().getErrors().toString());

        // A build of a model with a feature that is no column.
        e = assertThrows(Exception.class, () -> build(MachineLearningEngine.SPARK, modelPipeline("ANALYTICS_LOGISTIC_REGRESSION",
                String.format(LOGISTIC_REGRESSION, "label").replace("[\"x\"]", "[\"x\",\"y\"]"), "lr_y")));
        // For the build only the message is checked, not a prime offender.
        assertTrue(e.getMessage().contains("y is either excluded or not a valid feature"), e.toString());
    }

    /**
     * The target's table has at least the given number of rows, each predicting its label.
     */
    private static void assertPredictsTheLabel(String table, int minRows) {
        List<Row> rows = TestIwHome.spark().table("ml." + table).collectAsList();
        assertTrue(rows.size() >= minRows, rows.toString());
        // Both sides are parsed through toString, so an integer label and a double prediction
        // compare as numbers.
        rows.forEach(row -> assertEquals(Double.valueOf(row.getAs("label").toString()), Double.valueOf(row.getAs("pred").toString()), row.toString()));
    }

    private static List<Double> doubles(List<String> values) {
        return values.stream().map(Double::valueOf).collect(Collectors.toList());
    }

    /** The predictions of the viewed rows, by id. */
    private static Map<String, String> predictionsById(Map<String, List<String>> columns) {
        // Pairs id with pred by row index; toMap throws on a repeated id, which the unique ids 1
        // to 12 avoid.
        return IntStream.range(0, columns.get("id").size()).boxed().collect(Collectors.toMap(i -> columns.get("id").get(i), i -> columns.get("pred").get(i)));
    }

    /**
     * The viewed node's rows, by column name.
     */
    private static Map<String, List<String>> view(MachineLearningEngine engine, String nodeId, String pipeline) throws Exception {
        // The engine stays set on the conf after the call.
        TestIwHome.init().setMlEngine(engine.name());
        return TestIwHome.view(pipeline, nodeId);
    }

    /**
     * Builds the training pipeline with its export on the table, and returns the id of the exported
     * model's document.
     */
    private static String exportModel(MachineLearningEngine engine, String tableId, String name) throws Exception {
        // Replaces pointsId to train on another table, ENGINE in the target's name, and MODEL_PATH
        // with models/points_<name> under the home; for example, name "first" writes
        // ml.predicted_first.
        JobContext batchContext = build(engine, trainingPipeline("label", true).replace(pointsId, tableId).replace("ENGINE", name)
                .replace("MODEL_PATH", TestIwHome.getHome() + "/models/points_" + name));
        // The exported model's document is found in the analytics models collection by the build's
        // pipeline id.
        DBObject model = MetadataAccessFactory.getInstance(Util.toProperties(TestIwHome.init())).getMetaDataService()
                .findOne(AwbMetastoreConstants.COLLECTION_ANALYTICS_MODELS, new BasicDBObject("pipelineId", batchContext.getPipelineId()));
        assertNotNull(model);
        return model.get("_id").toString();
    }

    /**
     * Builds the pipeline as the batch driver does.
     */
    private static JobContext build(MachineLearningEngine engine, String pipeline) throws Exception {
        TestIwHome.init().setMlEngine(engine.name());
        JobEntity job = new JobEntity();
        job.setJobType("pipeline_build");
        job.setParams(new PipelineParams());
        // The job is saved first so that the context is made from its stored id.
        JobContext jobContext = TestIwHome.newJobContext(JobType.AWB_BATCH, MetadataAccessFactory.getJob().save(job), pipeline);
        jobContext.getJobConf().setEntityJobType("pipeline_build");
        // The driver's prepare runs first, then the metadata import, then the build, all on the
        // same context.
        new BatchPipelineJobDriver().prepare(jobContext);
        new MetadataImportBuilder().importMetadata(jobContext);
        new BatchPipelineBuilder().buildPipeline(jobContext);
        return jobContext;
    }

    private static String trainingPipeline(String label, boolean export) {
        // Source and model nodes, with the label column placed into the regression properties.
        String nodes = source() + "," + model("ANALYTICS_LOGISTIC_REGRESSION", String.format(LOGISTIC_REGRESSION, label));
        String edges = "{\"from\":\"points\",\"to\":\"model\"}";
        if (export) {
            // The export takes the model's x as FEATURE and pred as PREDICTION; MODEL_PATH is left
            // for exportModel to replace.
            nodes += "," + node("export", "ANALYTICS_MODEL_EXPORT", port("model"),
                    typed(links("e_", "mo_", "x"), "FEATURE") + "," + typed(links("e_", "mo_", "pred"), "PREDICTION"),
                    typed(inputs("eo_", "e_", "x"), "FEATURE") + "," + typed(inputs("eo_", "e_", "pred"), "PREDICTION"),
                    "{\"analytics_model_name\":\"points\",\"analytics_model_hdfs_base_path\":\"MODEL_PATH\"}");
            // The target's node id and table are predicted_ENGINE, which exportModel also
            // replaces; it keeps only id and pred.
            nodes += "," + target("model", "mo_", "predicted_ENGINE", "id", "pred");
            edges += ",{\"from\":\"model\",\"to\":\"export\"},{\"from\":\"model\",\"to\":\"predicted_ENGINE\"}";
        }
        return String.format("{\"nodes\":{%s},\"pipeline_graph\":[%s]}", nodes, edges);
    }

    /**
     * The points, a model of the type and a target of the model's id, label and predictions (not x) into ml.table.
     */
    private static String modelPipeline(String type, String properties, String table) {
        // The target node's id is the table name, so the second edge points at it.
        return String.format("{\"nodes\":{%s,%s,%s},\"pipeline_graph\":[{\"from\":\"points\",\"to\":\"model\"},{\"from\":\"model\",\"to\":\"%s\"}]}",
                source(), model(type, properties), target("model", "mo_", table, "id", "label", "pred"), table);
    }

    private static String model(String type, String properties) {
        // The node id is always "model"; it reads id, x and label from the source's po_ outputs,
        // passes them on as mo_ columns, and adds mo_pred.
        return node("model", type, port("points"), links("m_", "po_", "id", "x", "label"),
                inputs("mo_", "m_", "id", "x", "label") + "," + prediction("mo_pred"), properties);
    }

    /**
     * The points scored by the imported model; with a table, also a target of the import's id, label and predictions
     * (not x) into ml.table.
     */
    private static String importPipeline(String modelId, String table) {
        // The node "scored" links to the source as model() does and adds so_pred; the model it
        // uses comes from analytics_model_id.
        String nodes = source() + "," + node("scored", "ANALYTICS_MODEL_IMPORT", port("points"),
                links("s_", "po_", "id", "x", "label"), inputs("so_", "s_", "id", "x", "label") + "," + prediction("so_pred"),
                String.format("{\"analytics_model_id\":\"%s\"}", modelId));
        String edges = "{\"from\":\"points\",\"to\":\"scored\"}";
        // A null table leaves the import as the last node, which is how the views use it.
        if (table != null) {
            nodes += "," + target("scored", "so_", table, "id", "label", "pred");
            edges += String.format(",{\"from\":\"scored\",\"to\":\"%s\"}", table);
        }
        return String.format("{\"nodes\":{%s},\"pipeline_graph\":[%s]}", nodes, edges);
    }

    /** A target of the parent's output columns of the names into ml.table, keyed on id. */
    private static String target(String parentId, String parentPrefix, String table, String... names) {
        // The node id and the table name are both the table; rows go to targets/<table> under the
        // home, keyed on id, and are overwritten on each build.
        return node(table, "TARGET", port(parentId), links("t_", parentPrefix, names), inputs("to_", "t_", names),
                String.format("{\"hive_schema_name\":\"ml\",\"hive_table_name\":\"%s\",\"hdfs_path\":\"%s\",\"natural_key\":[\"id\"],\"sync_type\":\"OVERWRITE\"}",
                        table, TestIwHome.getHome().resolve("targets").resolve(table)));
    }

    private static String source() {
        // The p_ columns read port P0, which has no parent node, and the po_ outputs pass them on;
        // table_id is pointsId, which tests replace to read another table.
        return node("points", "SOURCE_TABLE", "{\"P0\":{\"port_name\":\"P0\"}}",
                Arrays.stream(new String[]{"id", "x", "label"}).map(name -> column("p_" + name, name, "{\"reference_type\":\"PORT\",\"reference_port_id\":\"P0\"}"))
                        .collect(Collectors.joining(",")),
                inputs("po_", "p_", "id", "x", "label"), String.format("{\"entity_type\":\"source\",\"table_id\":\"%s\"}", pointsId));
    }

    private static String node(String id, String type, String ports, String inputs, String outputs, String properties) {
        // Emits a member "id":{...} of the nodes object; properties is inserted as raw JSON.
        return String.format("\"%s\":{\"id\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"input_ports\":%s,\"input_entities\":[%s],"
                + "\"output_entities\":[%s],\"properties\":%s}", id, id, id, type, ports, inputs, outputs, properties);
    }

    private static String port(String parentId) {
        // A single input port, P0, fed by the parent node.
        return String.format("{\"P0\":{\"port_name\":\"P0\",\"node_id\":\"%s\"}}", parentId);
    }

    private static String column(String id, String name, String mapping) {
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"entity_type\":\"COLUMN\",\"mapping\":%s}", id, name, mapping);
    }

    /** The column the model writes its predictions to. */
    private static String prediction(String id) {
        // NODE_OUTPUT marks a column the node produces itself, so it carries no reference id.
        return column(id, "pred", "{\"reference_type\":\"NODE_OUTPUT\"}");
    }

    private static String typed(String column, String columnType) {
        // Adds a column_type attribute before every "entity_type" key, so each column in a joined
        // string gets it.
        return column.replace("\"entity_type\"", String.format("\"entity_attributes\":{\"column_type\":[\"%s\"]},\"entity_type\"", columnType));
    }

    /** Input columns linked to the parent's output columns of the same names. */
    private static String links(String prefix, String parentPrefix, String... names) {
        // Each reference id is parentPrefix plus the name; for example, links("m_", "po_", "x")
        // links m_x to po_x on port P0.
        return Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"PORT\",\"reference_id\":\"%s%s\",\"reference_port_id\":\"P0\"}", parentPrefix, name)))
                .collect(Collectors.joining(","));
    }

    /** Output columns passing on the node's input columns of the same names. */
    private static String inputs(String prefix, String inputPrefix, String... names) {
        // For example, inputs("mo_", "m_", "x") outputs mo_x, which refers to the input m_x.
        return Arrays.stream(names).map(name -> column(prefix + name, name,
                String.format("{\"reference_type\":\"INPUT\",\"reference_id\":\"%s%s\"}", inputPrefix, name))).collect(Collectors.joining(","));
    }
}
