/*
 * Implements TableDAO over table documents, found by _id, by the names nested in their
 * configuration subdocument, or by pipeline. Lookups from a table entity build a query from
 * whichever names its configuration holds. saveTable resolves an id from the entity or by name and
 * merges into that document. Only when no stored table is found does it insert, adding a default
 * table type.
 */
package io.milerix.metadata.repo.impl;

import com.mongodb.BasicDBObject;

import io.milerix.awb.metadata.AwbMetastoreConstants;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.Configuration;
import io.milerix.metadata.impl.dto.tables.configuration.SinkConfigurations;

import java.util.Collections;
import java.util.List;

public class TableRepository extends DocumentDAO implements TableDAO<PipelineTableEntity> {

    /**
     * Dotted prefix that addresses fields inside the configuration subdocument in Mongo queries.
     */
    private static final String CONFIGURATION_PREFIX = PipelineTableEntity.TABLE_CONFIGURATION_KEY + ".";
    private static final String EXPORT_CONFIGURATION_KEY = "export_configuration";

    public TableRepository(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    @Override
    public PipelineTableEntity getOne(String tableId) {
        return findOne(byId(tableId), PipelineTableEntity.class);
    }

    @Override
    public PipelineTableEntity getOne(String schemaName, String tableName) {
        // Both names must match; a null name matches documents where that nested field is null or
        // absent.
        BasicDBObject query = new BasicDBObject(CONFIGURATION_PREFIX + Configuration.SCHEMA_NAME_KEY, schemaName)
                .append(CONFIGURATION_PREFIX + Configuration.TABLE_NAME_KEY, tableName);
        return findOne(query, PipelineTableEntity.class);
    }

    @Override
    public PipelineTableEntity getOne(PipelineTableEntity table) {
        BasicDBObject query = byNames(table.getConfiguration());
        // An empty query would match any document, so a configuration with no names gives null
        // instead of an arbitrary table.
        return query.isEmpty() ? null : findOne(query, PipelineTableEntity.class);
    }

    @Override
    public List<PipelineTableEntity> getTables(String pipelineId) {
        return find(new BasicDBObject(AwbMetastoreConstants.MONGO_PIPELINE_ID, pipelineId), PipelineTableEntity.class);
    }

    @Override
    public String findTable(PipelineTableEntity table) {
        return idOf(getOne(table));
    }

    @Override
    public String findTable(String schemaName, String tableName) {
        return idOf(getOne(schemaName, tableName));
    }

    @Override
    public String saveTable(PipelineTableEntity table) {
        BasicDBObject document = toDocument(table);
        // Without an id, the name lookup is used, so saving a table known only by its names
        // updates the existing document rather than adding a second one.
        String tableId = table.getId() != null ? table.getId() : findTable(table);
        // false means no document has that id, and the save falls through to an insert.
        if (tableId != null && mergeDocument(document, byId(tableId))) {
            return tableId;
        }
        document.putIfAbsent(PipelineTableEntity.TABLE_TYPE_KEY, PipelineTableEntity.ENTITY_TYPE_DEFAULT);
        return metaDataService.insert(collectionName, document);
    }

    @Override
    public void saveTable(PipelineTableEntity table, Object exportConfiguration) {
        // Sets only export_configuration on the table with the entity's id; nothing is written
        // when no such table exists.
        mergeDocument(toDocument(Collections.singletonMap(EXPORT_CONFIGURATION_KEY, exportConfiguration)), byId(table.getId()));
    }

    @Override
    public long getExistingTableCount(PipelineTableEntity table) {
        PipelineTableEntity existingTable = getOne(table);
        // -1 means no matching table or no recorded row count; a stored rowCount of 0 returns 0.
        return existingTable == null || existingTable.getRowCount() == null ? -1 : existingTable.getRowCount();
    }

    @Override
    public void remove(PipelineTableEntity table) {
        // Deletes by pipeline and target node together, not by _id.
        metaDataService.remove(collectionName, new BasicDBObject(AwbMetastoreConstants.MONGO_PIPELINE_ID, table.getPipelineId())
                .append(AwbMetastoreConstants.MONGO_TARGET_NODE_ID, table.getTargetNodeId()));
    }

    /**
     * A query on the names the configuration holds; empty when it holds none.
     */
    private static BasicDBObject byNames(Configuration configuration) {
        BasicDBObject query = new BasicDBObject();
        if (configuration != null) {
            putIfNotNull(query, Configuration.SCHEMA_NAME_KEY, configuration.getSchemaName());
            putIfNotNull(query, Configuration.TABLE_NAME_KEY, configuration.getTableName());
            // Sinks add database and collection names; for example, a sink with only a collection
            // name gives a one-field query.
            if (configuration instanceof SinkConfigurations) {
                putIfNotNull(query, "databaseName", ((SinkConfigurations) configuration).getDatabaseName());
                putIfNotNull(query, "collectionName", ((SinkConfigurations) configuration).getCollectionName());
            }
        }
        return query;
    }

    private static void putIfNotNull(BasicDBObject query, String configurationKey, String value) {
        if (value != null) {
            query.put(CONFIGURATION_PREFIX + configurationKey, value);
        }
    }

    private static String idOf(PipelineTableEntity table) {
        return table == null ? null : table.getId();
    }
}
