package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.extensions.api.spark.ProcessingContext;
import io.milerix.awb.extensions.api.spark.SparkProcessingContext;
import io.milerix.awb.pipeline.dto.AbstractCustomNode;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.awb.utils.classloader.AwbClassLoader;
import io.milerix.awb.utils.classloader.ExtensionUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * A custom source or transformation: its rows are the output of its extension, made when the
 * query of the DAG runs and named as a temporary view of the pipeline's node, from which each
 * passed-on output column is read by its given name.
 */
public abstract class CustomNodeTranslator<T extends AbstractCustomNode> extends SqlTranslator<T> {

    private final String view;

    protected CustomNodeTranslator(T node, TranslatorContext translatorContext) {
        super(node, translatorContext);
        // Joins the pipeline id and node id, then turns every character other than an ASCII
        // letter, digit or underscore into an underscore. For example, pipeline p-1 and node n.2
        // give custom_p_1_n_2.
        view = String.format("custom_%s_%s", jobContext.getPipelineId(), node.getId()).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * The extension's rows; called when the query runs, with the Spark session of the job.
     */
    protected abstract Dataset<Row> getRows(SparkSession spark) throws Exception;

    @Override
    public TaskNode translate() {
        // The rows are registered as a supplier, so the extension runs only when the query does,
        // not now. The view is registered before super.translate builds the query that reads it.
        state.addNodeRows(view, () -> {
            try {
                return getRows(DFSparkSession.getInstance(jobContext).getSpark());
            } catch (Exception e) {
                // Platform run-time exceptions pass through unchanged, while anything else,
                // checked exceptions included, is wrapped under EXTENSIONS_EXECUTION_ERROR.
                throw e instanceof IWRunTimeException ? (IWRunTimeException) e : new IWRunTimeException("{EXTENSIONS_EXECUTION_ERROR}", e);
            }
        });
        return super.translate();
    }

    @Override
    protected String getNodeQuery() {
        // The extension names its columns by given name, which is escaped here, and the children
        // read them by output name.
        String columns = getOutputColumns(node).stream()
                .map(output -> String.format("%s AS %s", AwbUtil.escapeSqlIdentifier(output.getGivenName()), output.getOutputName()))
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s FROM %s", columns, viewName(view));
    }

    /**
     * A new instance of the node's extension class, loaded from the jars of its extension folder
     * (user_extensions_base_path/extension_id), which also go to the Spark context, and set up with
     * the session, the node's user properties and a processing context of the job_id,
     * pipeline_id and node_id.
     */
    public static <E extends SparkProcessingContext> E getExtension(AbstractCustomNode node, JobContext jobContext,
                                                                    SparkSession spark, Class<E> type) throws Exception {
        ClassLoader classLoader = ExtensionUtils.getInstance().getClassLoader(node.getExtension(), node.getClassName());
        // setClassLoader is called only on an AwbClassLoader, and any other loader is used as
        // returned.
        if (classLoader instanceof AwbClassLoader) {
            ((AwbClassLoader) classLoader).setClassLoader();
        }
        // The extension's jars are added to the Spark context before its class is loaded.
        ExtensionUtils.getInstance().addJarsToSparkContext(spark, node.getExtension());
        // The class needs an accessible no-argument constructor and must be of the requested type,
        // or the cast throws ClassCastException.
        E extension = type.cast(Class.forName(node.getClassName(), true, classLoader).getDeclaredConstructor().newInstance());
        Map<String, Object> context = new HashMap<>();
        context.put("job_id", jobContext.getJobId());
        context.put("pipeline_id", jobContext.getPipelineId());
        context.put("node_id", node.getId());
        extension.initialiseContext(spark, node.getUserProperties(), new ProcessingContext(context));
        return extension;
    }
}
