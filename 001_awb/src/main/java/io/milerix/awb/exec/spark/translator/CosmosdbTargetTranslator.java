/*
 * Writes and counts a Cosmos DB target through the Spark Cosmos DB connector. Writing and counting
 * both build the same connection options from the node, so a count reads the collection that was
 * written. The metastore entry comes from a Cosmos-specific converter, given the node, the job and
 * the target schema.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.CosmosdbTargetNode;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.convertors.CosmosdbMetastoreObjectConvertor;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.translator.TranslatorContext;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Writes a Cosmos DB target through the Cosmos DB data source into the target's collection: a
 * merge upserts the rows as documents by their id, the other modes insert them, after an
 * overwrite has emptied the collection.
 */
public class CosmosdbTargetTranslator extends SqlLoadTargetTranslator<CosmosdbTargetNode> {

    private static final String FORMAT = "com.microsoft.azure.cosmosdb.spark";

    public CosmosdbTargetTranslator(CosmosdbTargetNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    /**
     * A new map is built on each call, holding the node's endpoint and master key. The node's
     * schema name serves as the database and its table name as the collection.
     */
    private Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<>();
        options.put("Endpoint", node.getEndPoint());
        options.put("Masterkey", node.getMasterKey());
        options.put("Database", node.getSchemaName());
        options.put("Collection", node.getTableName());
        return options;
    }

    @Override
    public void write(Dataset<Row> rows, LoadTarget.SyncMode syncMode) {
        // Upsert is true only for MERGE. The save mode for every sync mode comes from the
        // inherited getSaveMode.
        rows.write().format(FORMAT).options(getOptions()).option("Upsert", syncMode == LoadTarget.SyncMode.MERGE)
                .mode(getSaveMode(syncMode)).save();
    }

    @Override
    public long getTargetRowCount() {
        // Counts by loading the whole collection through the connector and counting its rows in
        // Spark.
        return getSpark().read().format(FORMAT).options(getOptions()).load().count();
    }

    @Override
    public MetaStoreObjectGenerator getMetastoreObjectConverter(JobContext jobContext, List<ColumnProperties> targetSchema) {
        return new CosmosdbMetastoreObjectConvertor(node, jobContext, targetSchema);
    }
}
