package io.milerix.metadata.api.dao.metrics;

/**
 * Load metrics of target tables.
 */
public interface TableMetricsDAO<T> {

    /**
     * Takes the metrics of one load; the implementation decides their type.
     */
    void save(T tableMetrics);
}
