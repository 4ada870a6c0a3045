// Stand-in for the Azure SQL Data Warehouse data source of Spark and the warehouse behind it, which
// can't be had here: the database of the url option (jdbc:sqlserver://<server>:1433;database=<database>;...)
// is an embedded Derby database on this machine (io.milerix.stubs.LocalStores); the rows go to the
// table of the dbTable option and the postActions SQL runs there. The server, credentials and
// tableOptions are not used.
package com.databricks.spark.sqldw;

import io.milerix.stubs.LocalStores;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.apache.spark.sql.sources.RelationProvider;

import scala.collection.immutable.Map;

public class DefaultSource implements CreatableRelationProvider, RelationProvider {

    private static final Pattern DATABASE = Pattern.compile(";database=([^;]+)");

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode, Map<String, String> parameters, Dataset<Row> data) {
        return LocalStores.writeTable(sqlContext, mode, parameters, data, getUrl(sqlContext, parameters));
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        return LocalStores.readTable(sqlContext, parameters, getUrl(sqlContext, parameters));
    }

    private static String getUrl(SQLContext sqlContext, Map<String, String> parameters) {
        Matcher database = DATABASE.matcher(parameters.apply("url"));
        if (!database.find()) {
            throw new IllegalArgumentException("No database in the url");
        }
        return LocalStores.getDerbyUrl(sqlContext, "sqldw", database.group(1));
    }
}
