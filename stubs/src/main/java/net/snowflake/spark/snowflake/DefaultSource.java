// Stand-in for the Snowflake data source of Spark and the Snowflake warehouse behind it, which can't
// be had here: the database named by the sfDatabase option is an embedded Derby database on this
// machine (io.milerix.stubs.LocalStores); the rows go to the table of the dbtable option and the
// postactions SQL runs there. The connection options (sfURL, sfUser, ...) are not used.
package net.snowflake.spark.snowflake;

import io.milerix.stubs.LocalStores;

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
        return LocalStores.getDerbyUrl(sqlContext, "snowflake", parameters.apply("sfDatabase"));
    }
}
