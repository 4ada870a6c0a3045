package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.KeyValueTargetNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.convertors.KeyValueMetastoreObjectConverter;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Writes a key-value target through the MapR-DB data source into the key store table, each row a
 * document under the value of the key column: a merge inserts or replaces the documents, the other
 * modes insert them, after an overwrite has emptied the table. The table imposed on the key
 * store, through which the catalog reads it, is made when missing and made again on an overwrite.
 */
public class KeyValueTargetTranslator extends SqlLoadTargetTranslator<KeyValueTargetNode> {

    private static final String FORMAT = "com.mapr.db.spark.sql";

    public KeyValueTargetTranslator(KeyValueTargetNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    private Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<>();
        options.put("tablePath", node.getKeyStoreTableName());
        // Each row's document id is the value of the key column, named by its given name.
        options.put("idFieldPath", node.getKeyEntity().getGivenName());
        return options;
    }

    @Override
    public void write(Dataset<Row> rows, LoadTarget.SyncMode syncMode) {
        // Only a merge replaces existing documents; the other modes insert them. The save mode
        // comes from the sync mode.
        rows.write().format(FORMAT).options(getOptions()).option("Operation", syncMode == LoadTarget.SyncMode.MERGE ? "InsertOrReplace" : "Insert")
                .mode(getSaveMode(syncMode)).save();
        SparkSession spark = getSpark();
        String table = String.format("`%s`.`%s`", node.getSchemaName(), node.getTableName());
        // On an overwrite the catalog table is dropped after the write, so the check below makes
        // it again.
        if (syncMode == LoadTarget.SyncMode.OVERWRITE) {
            spark.sql("DROP TABLE IF EXISTS " + table);
        }
        // The database is made first, because the catalog table needs it to exist.
        if (!spark.catalog().tableExists(node.getSchemaName(), node.getTableName())) {
            spark.sql(String.format("CREATE DATABASE IF NOT EXISTS `%s`", node.getSchemaName()));
            spark.catalog().createTable(table, FORMAT, getOptions());
        }
    }

    @Override
    public long getTargetRowCount() {
        // Counts the documents in the key store itself, not through the catalog table.
        return getSpark().read().format(FORMAT).options(getOptions()).load().count();
    }

    @Override
    public MetaStoreObjectGenerator getMetastoreObjectConverter(JobContext jobContext, List<ColumnProperties> targetSchema) {
        return new KeyValueMetastoreObjectConverter(node, jobContext, targetSchema);
    }
}
