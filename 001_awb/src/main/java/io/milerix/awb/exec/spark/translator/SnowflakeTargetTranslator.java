/*
 * Builds the Snowflake options on each write. The configured extra options come first, then the
 * node's connection properties. The rows go to the inherited saveOrMerge together with the staging
 * table and natural keys. The options stay in a field so the later row count uses the same
 * connection settings.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.SnowFlakeTargetNode;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.pipeline.dto.convertors.SnowflakeMetastoreObjectConvertor;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Writes a Snowflake target through the Snowflake data source, with the target's connection
 * properties and the configured extra options. A merge loads the staging table, then the
 * warehouse merges it into the table.
 */
public class SnowflakeTargetTranslator extends SqlLoadTargetTranslator<SnowFlakeTargetNode> {

    private Map<String, String> options;

    public SnowflakeTargetTranslator(SnowFlakeTargetNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public void write(Dataset<Row> rows, LoadTarget.SyncMode syncMode) {
        options = getOptions(jobContext.getJobConf().getSparkSnowflakeExtraOptions());
        // Connection properties are put after the extra options, so they win on a shared key; the
        // casts need string keys and values.
        node.getSnowFlakeConnectionProp().forEach((key, value) -> options.put((String) key, (String) value));
        // The staging table and natural keys are passed in every mode; the sync mode decides
        // whether saveOrMerge uses them.
        saveOrMerge(rows, node.STORAGE_FORMAT, options, node.getStagingTableName(), node.getNaturalKeyColumns(), syncMode);
    }

    @Override
    public long getTargetRowCount() {
        // Counts the target table through the options kept from the last write.
        return count(node.STORAGE_FORMAT, options, getQualifiedName(node.getTableName()));
    }

    @Override
    public MetaStoreObjectGenerator getMetastoreObjectConverter(JobContext jobContext, List<ColumnProperties> targetSchema) {
        return new SnowflakeMetastoreObjectConvertor(node, jobContext, targetSchema);
    }
}
