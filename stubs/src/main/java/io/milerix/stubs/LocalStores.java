// Shared by the stand-ins for the stores outside this machine that load targets write to through
// their Spark data sources (Snowflake, Redshift, Azure SQL Data Warehouse, Cosmos DB, MapR-DB):
// each store is kept under <spark.sql.warehouse.dir>/<store>/ on this machine, a warehouse database
// as an embedded Derby database, a document collection or table as a folder of JSON documents.
package io.milerix.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructType;

import scala.collection.immutable.Map;

public final class LocalStores {

    private LocalStores() {
    }

    /**
     * The local folder of the given store and names.
     */
    public static Path getLocation(SQLContext sqlContext, String store, String... names) {
        String warehouse = new org.apache.hadoop.fs.Path(sqlContext.getConf("spark.sql.warehouse.dir")).toUri().getPath();
        return Paths.get(warehouse, Stream.concat(Stream.of(store), Arrays.stream(names)).toArray(String[]::new));
    }

    public static String getDerbyUrl(SQLContext sqlContext, String store, String database) {
        return String.format("jdbc:derby:%s;create=true", getLocation(sqlContext, store, database));
    }

    /**
     * Writes the rows into the table named by the dbtable option of the Derby database, then runs
     * the SQL of the postactions option (';' separated) on it.
     */
    public static BaseRelation writeTable(SQLContext sqlContext, SaveMode mode, Map<String, String> options, Dataset<Row> data, String url) {
        // Derby's VARCHAR holds at most 32672 characters, so a longer string fails the write here,
        // though the real warehouses take longer ones.
        String stringColumns = Arrays.stream(data.schema().fields()).filter(field -> field.dataType() instanceof StringType)
                .map(field -> String.format("`%s` VARCHAR(32672)", field.name())).collect(Collectors.joining(", "));
        DataFrameWriter<Row> writer = data.write().format("jdbc").option("url", url).option("dbtable", options.apply("dbtable")).mode(mode);
        if (!stringColumns.isEmpty()) {
            writer.option("createTableColumnTypes", stringColumns);
        }
        writer.save();
        if (options.contains("postactions")) {
            try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
                for (String sql : options.apply("postactions").split(";")) {
                    statement.execute(sql);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Rows(sqlContext, data);
    }

    public static BaseRelation readTable(SQLContext sqlContext, Map<String, String> options, String url) {
        return new Rows(sqlContext, sqlContext.read().format("jdbc").option("url", url).option("dbtable", options.apply("dbtable")).load());
    }

    /**
     * Writes the rows as JSON documents with the id of the given column into the folder: in
     * overwrite mode in place of the documents there; else added to them, replacing the documents
     * with the same id when asked, else failing on one.
     */
    public static BaseRelation writeDocuments(SQLContext sqlContext, SaveMode mode, Dataset<Row> data, Path folder, String idColumn, boolean replace) {
        Dataset<Row> documents = data;
        if (mode != SaveMode.Overwrite && Files.exists(folder)) {
            Dataset<Row> existing = sqlContext.read().schema(data.schema()).json(folder.toString());
            Dataset<Row> kept = existing.join(data, existing.col(idColumn).equalTo(data.col(idColumn)), "left_anti");
            if (!replace && kept.count() < existing.count()) {
                throw new IllegalStateException("A document with the id of a row is in " + folder);
            }
            documents = kept.unionByName(data);
        }
        Path written = Paths.get(folder + ".writing");
        documents.write().mode(SaveMode.Overwrite).json(written.toString());
        try {
            FileUtils.deleteDirectory(folder.toFile());
            Files.move(written, folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Rows(sqlContext, data);
    }

    public static BaseRelation readDocuments(SQLContext sqlContext, Path folder) {
        return new Rows(sqlContext, sqlContext.read().json(folder.toString()));
    }

    private static final class Rows extends BaseRelation implements TableScan {

        private final SQLContext sqlContext;
        private final Dataset<Row> rows;

        Rows(SQLContext sqlContext, Dataset<Row> rows) {
            this.sqlContext = sqlContext;
            this.rows = rows;
        }

        @Override
        public SQLContext sqlContext() {
            return sqlContext;
        }

        @Override
        public StructType schema() {
            return rows.schema();
        }

        @Override
        public RDD<Row> buildScan() {
            return rows.rdd();
        }
    }
}
