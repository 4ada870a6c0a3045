/*
 * Implements TableMetricsDAO: an entity whose id is already stored has its non-null fields merged
 * in; otherwise the entity is inserted.
 */
package io.milerix.metadata.repo.impl;

import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.api.dao.metrics.TableMetricsDAO;
import io.milerix.metadata.impl.dto.metrics.TableMetrics;

public class TableMetricsRepository extends DocumentDAO implements TableMetricsDAO<TableMetrics> {

    public TableMetricsRepository(MetaDataService metaDataService, String collectionName) {
        super(metaDataService, collectionName);
    }

    @Override
    public void save(TableMetrics tableMetrics) {
        saveDocument(tableMetrics);
    }
}
