package io.milerix.awb.exec.spark.executor;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Rows already computed for a table ("schema.table"), kept in memory and named as a temporary
 * view, so that later Spark tasks reading that table read them instead of the table's files.
 */
public class DataFrameCache {

    private static final Map<String, Dataset<Row>> CACHE = new ConcurrentHashMap<>();

    public static void addToCache(String tableName, Dataset<Row> rows) {
        // The key is lower-cased so that lookups ignore case. Locale.ROOT keeps it the same
        // whatever the default locale is.
        String key = tableName.toLowerCase(Locale.ROOT);
        rows.persist();
        rows.createOrReplaceTempView(getViewName(key));
        Dataset<Row> previous = CACHE.put(key, rows);
        // The replaced rows are freed, but not when the same Dataset is added again, since it was
        // just persisted.
        if (previous != null && previous != rows) {
            previous.unpersist();
        }
    }

    /**
     * The view holding the cached rows of the table, or null when they are not cached (or were
     * cached in a Spark session since stopped).
     */
    public static String getCachedView(String schemaName, String tableName) {
        String key = String.format("%s.%s", schemaName, tableName).toLowerCase(Locale.ROOT);
        Dataset<Row> rows = CACHE.get(key);
        // Rows of a stopped SparkContext cannot be read. remove(key, rows) only drops the entry if
        // it still holds these rows, so a concurrent add is kept.
        if (rows != null && rows.sparkSession().sparkContext().isStopped()) {
            CACHE.remove(key, rows);
            rows = null;
        }
        return rows != null ? getViewName(key) : null;
    }

    private static String getViewName(String key) {
        // "Sales.Orders" has key "sales.orders" and view "cached_sales_orders".
        return "cached_" + key.replaceAll("[^a-z0-9_]", "_");
    }
}
