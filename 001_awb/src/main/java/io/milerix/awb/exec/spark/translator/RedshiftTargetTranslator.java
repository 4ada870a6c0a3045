/*
 * Assembles the Redshift data source options anew on every write. They take the JDBC URL and user
 * from the target's connection, a temp dir for this job and node, and optional S3 keys placed in
 * the Hadoop configuration. The distribution and sort specs are added last. The options stay in a
 * field, so getTargetRowCount, called after write, counts through the same connection.
 * Post-actions go only into a copy of the options, joined by ";".
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.RedshiftTargetNode;
import io.milerix.awb.pipeline.dto.RedshiftTargetNode.RedShiftConstants;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.pipeline.dto.convertors.RedshiftMetastoreObjectConverter;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;

/**
 * Writes a Redshift target through the configured Redshift data source, staging the rows in the
 * target's S3 bucket; the distribution and sort keys are those of the tables the write creates. A
 * merge into an existing table loads the staging table, then Redshift merges it into the table;
 * a merge into a table that does not exist yet writes it whole.
 */
public class RedshiftTargetTranslator extends SqlLoadTargetTranslator<RedshiftTargetNode> {

    /**
     * Assigned at the start of write; putIfNotNull writes into it, so it must be set before those
     * calls.
     */
    private Map<String, String> options;

    public RedshiftTargetTranslator(RedshiftTargetNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public void write(Dataset<Row> rows, LoadTarget.SyncMode syncMode) {
        JobConf jobConf = jobContext.getJobConf();
        RedshiftTargetNode.Properties properties = node.getProperties();
        RedshiftTargetNode.RedshiftDataConnection connection = properties.getRedshiftDataConnection();
        // Starts from the configured extra options; the puts below replace any of the same key.
        options = getOptions(jobConf.getSparkRedshiftExtraOptions());
        options.put(RedShiftConstants.URL, String.format("jdbc:%s://%s/%s%s", jobConf.getRedshiftJDBCDriverType(), connection.getEndpoint(),
                node.getDatabaseName(), connection.getAdditionalParams() == null ? "" : "?" + connection.getAdditionalParams()));
        options.put("user", connection.getUserName());
        options.put("password", connection.getDecryptedPassword());
        String scheme = jobConf.getS3UriScheme();
        // The path holds the job id and node id, so different jobs or nodes staging in one bucket
        // use separate folders.
        options.put(RedShiftConstants.TEMP_DIR, String.format("%s://%s/%s/%s", scheme, node.getS3BucketName(), jobContext.getJobId(), node.getId()));
        putIfNotNull("tempdir_region", connection.getS3BucketRegion());
        // s3a has its own key property names; any other scheme uses fs.<scheme>.awsAccessKeyId and
        // awsSecretAccessKey. The forward flag has the data source pass Spark's S3 credentials on
        // to Redshift.
        if (node.getAccessKeyId() != null) {
            Configuration hadoopConf = getSpark().sparkContext().hadoopConfiguration();
            hadoopConf.set("s3a".equals(scheme) ? "fs.s3a.access.key" : String.format("fs.%s.awsAccessKeyId", scheme), node.getAccessKeyId());
            hadoopConf.set("s3a".equals(scheme) ? "fs.s3a.secret.key" : String.format("fs.%s.awsSecretAccessKey", scheme), node.getSecretAccessKey());
            options.put(RedShiftConstants.FORWARD_SPARK_S3_CREDENTIALS, "true");
        }
        putIfNotNull(RedShiftConstants.DISTRIBUTION_STYLE, properties.getDistStyle());
        putIfNotNull(RedShiftConstants.DISTRIBUTION_KEY, properties.getDistKey());
        // Written only when both parts are set, e.g. style "compound" with columns a and b gives
        // "COMPOUND SORTKEY(a,b)".
        if (properties.getSortStyle() != null && properties.getSortKeyColumns() != null) {
            options.put(RedShiftConstants.SORT_KEY_SPEC, String.format("%s SORTKEY(%s)", properties.getSortStyle().toUpperCase(),
                    properties.getSortKeyColumns().stream().map(Entity::getGivenName).collect(Collectors.joining(","))));
        }
        String table = getQualifiedName(node.getTableName());
        String writtenTable = table;
        List<String> postActions = new ArrayList<>();
        // Only a merge into an existing table goes through the staging table; the merge action
        // then runs from staging into the target after the load.
        if (syncMode == LoadTarget.SyncMode.MERGE && node.tableExists) {
            writtenTable = getQualifiedName(node.getStagingTableName());
            postActions.add(getMergeActions(table, writtenTable, node.getNaturalKeyColumns()));
        }
        // Added after the merge action, so the statistics cover the merged table.
        if (properties.isComputeStats()) {
            postActions.add("ANALYZE " + table);
        }
        // A copy, so the post-actions stay out of the options that the count later reuses.
        Map<String, String> writeOptions = new HashMap<>(options);
        if (!postActions.isEmpty()) {
            writeOptions.put(RedShiftConstants.POST_ACTIONS, String.join(";", postActions));
        }
        // Only APPEND appends; every other mode, a merge included, overwrites the written table,
        // which for a merge is the staging table.
        save(rows, getFormat(), writeOptions, writtenTable, syncMode == LoadTarget.SyncMode.APPEND ? SaveMode.Append : SaveMode.Overwrite);
    }

    /**
     * Skipping nulls leaves the data source's defaults in place.
     */
    private void putIfNotNull(String option, String value) {
        if (value != null) {
            options.put(option, value);
        }
    }

    /**
     * The Spark data source of Redshift, named by the configuration.
     */
    private String getFormat() {
        return node.getJDBCDriverName();
    }

    @Override
    public long getTargetRowCount() {
        // Counts the target table, never the staging table.
        return count(getFormat(), options, getQualifiedName(node.getTableName()));
    }

    @Override
    public MetaStoreObjectGenerator getMetastoreObjectConverter(JobContext jobContext, List<ColumnProperties> targetSchema) {
        return new RedshiftMetastoreObjectConverter(node, jobContext, targetSchema);
    }
}
