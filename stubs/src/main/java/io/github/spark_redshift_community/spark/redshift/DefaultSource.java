// Stand-in for the Redshift data source of Spark (with its S3 staging) and the Redshift warehouse
// behind it, which can't be had here: the database of the url option
// (jdbc:redshift://<end point>/<database>) is an embedded Derby database on this machine
// (io.milerix.stubs.LocalStores); the rows go to the table of the dbtable option and the
// postactions SQL runs there. The end point, credentials and S3 options are not used.
package io.github.spark_redshift_community.spark.redshift;

import io.milerix.stubs.LocalStores;

import java.net.URI;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.apache.spark.sql.sources.RelationProvider;

import scala.collection.immutable.Map;

public class DefaultSource implements CreatableRelationProvider, RelationProvider {

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode, Map<String, String> parameters, Dataset<Row> data) {
        return LocalStores.writeTable(sqlContext, mode, parameters, data, getUrl(sqlContext, parameters));
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        return LocalStores.readTable(sqlContext, parameters, getUrl(sqlContext, parameters));
    }

    private static String getUrl(SQLContext sqlContext, Map<String, String> parameters) {
        String database = URI.create(parameters.apply("url").substring("jdbc:".length())).getPath().substring(1);
        return LocalStores.getDerbyUrl(sqlContext, "redshift", database);
    }
}
