// Stand-in for the MapR-DB data source of Spark and the MapR-DB JSON tables behind it, which can't
// be had here: the table at the tablePath option is a folder of JSON documents on this machine
// (io.milerix.stubs.LocalStores). Each row is a document with the id of its idFieldPath column;
// the Operation InsertOrReplace replaces the document with a row's id, Insert fails on one.
package com.mapr.db.spark.sql;

import io.milerix.stubs.LocalStores;

import java.nio.file.Path;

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
        return LocalStores.writeDocuments(sqlContext, mode, data, getFolder(sqlContext, parameters), parameters.apply("idFieldPath"),
                "InsertOrReplace".equals(parameters.apply("Operation")));
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        return LocalStores.readDocuments(sqlContext, getFolder(sqlContext, parameters));
    }

    private static Path getFolder(SQLContext sqlContext, Map<String, String> parameters) {
        return LocalStores.getLocation(sqlContext, "maprdb", parameters.apply("tablePath"));
    }
}
