package io.milerix.metadata.api.dao.tables;

import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;

import java.util.List;

/**
 * Table documents. A table is found by its id, or by the schema and table names of its
 * configuration.
 */
public interface TableDAO<T extends PipelineTableEntity> {

    /**
     * The table with this id, or null.
     */
    T getOne(String tableId);

    /**
     * Same lookup as getOne(T), but the names are passed directly instead of being read from a
     * table's configuration.
     */
    T getOne(String schemaName, String tableName);

    /**
     * The stored table with the names of the given table's configuration, or null.
     */
    T getOne(T table);

    /**
     * The target tables of a pipeline.
     */
    List<T> getTables(String pipelineId);

    /**
     * The id of the stored table with the names of the given table's configuration, or null.
     */
    String findTable(T table);

    /**
     * Same lookup as findTable(T), with the schema and table names passed directly.
     */
    String findTable(String schemaName, String tableName);

    /**
     * Writes the table over the stored one with its id or, without id, with its names; stores it
     * as a new pipeline table when there is none. Returns the id.
     */
    String saveTable(T table);

    /**
     * Adds the export configuration to the stored table with the table's id.
     */
    void saveTable(T table, Object exportConfiguration);

    /**
     * The row count of the stored table with the names of the given table, or -1 when there is
     * no such table or it has no count.
     */
    long getExistingTableCount(T table);

    /**
     * Removes the target table of the table's pipeline and target node.
     */
    void remove(T table);
}
