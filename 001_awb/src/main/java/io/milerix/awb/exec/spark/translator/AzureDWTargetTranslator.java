package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.AzureDWNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.convertors.AzureDWMetastoreObjectConverter;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.platform.common.encryption.EncryptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Writes an Azure SQL Data Warehouse target through the SQL DW data source, at the JDBC URL of the
 * target's connection (with its decrypted password) and with the target's index, distribution and
 * partition options for the tables it creates. A merge loads the staging table, then the
 * warehouse merges it into the table.
 */
public class AzureDWTargetTranslator extends SqlLoadTargetTranslator<AzureDWNode> {

    private static final String TABLE_OPTIONS = "tableOptions";

    /**
     * Filled only by write and reused by getTargetRowCount, so a count made before any write has
     * no url or table options.
     */
    private final Map<String, String> options = new HashMap<>();

    public AzureDWTargetTranslator(AzureDWNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    public void write(Dataset<Row> rows, LoadTarget.SyncMode syncMode) {
        AzureDWNode.AzureDWDataConnection connection = node.getProperties().getAzureDWDataConnection();
        // The password is decrypted on every write, and the staging table is the table name plus
        // _STAGING_TEMP, e.g. SALES gives SALES_STAGING_TEMP.
        connection.setDecryptedPassword(EncryptionUtil.decryptPassword(connection.getPassword()));
        connection.setStagingTableName(node.getTableName() + "_STAGING_TEMP");
        options.put("url", node.getURL());
        options.put(TABLE_OPTIONS, node.getTableOptions());
        // The sync mode decides between a plain save and loading the staging table for the
        // warehouse to merge.
        saveOrMerge(rows, node.STORAGE_FORMAT, options, node.getStagingTableName(), node.getNaturalKeyColumns(), syncMode);
    }

    @Override
    public long getTargetRowCount() {
        return count(node.STORAGE_FORMAT, options, getQualifiedName(node.getTableName()));
    }

    @Override
    public MetaStoreObjectGenerator getMetastoreObjectConverter(JobContext jobContext, List<ColumnProperties> targetSchema) {
        return new AzureDWMetastoreObjectConverter(node, jobContext, targetSchema);
    }
}
