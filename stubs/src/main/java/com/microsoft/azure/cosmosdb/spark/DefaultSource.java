// Stand-in for the Cosmos DB data source of Spark and the Cosmos DB account behind it, which can't
// be had here: the collection of the Database and Collection options is a folder of JSON documents
// on this machine (io.milerix.stubs.LocalStores). Each row is a document with the id of its id
// column, or a new id without one; with the Upsert option a document replaces the one with its id.
// The Endpoint and Masterkey options are not used.
package com.microsoft.azure.cosmosdb.spark;

import io.milerix.stubs.LocalStores;

import java.nio.file.Path;
import java.util.Arrays;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.apache.spark.sql.sources.RelationProvider;

import scala.collection.immutable.Map;

public class DefaultSource implements CreatableRelationProvider, RelationProvider {

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode, Map<String, String> parameters, Dataset<Row> data) {
        Dataset<Row> documents = Arrays.asList(data.columns()).contains("id") ? data : data.withColumn("id", functions.expr("uuid()"));
        return LocalStores.writeDocuments(sqlContext, mode, documents, getFolder(sqlContext, parameters), "id",
                Boolean.parseBoolean(parameters.apply("Upsert")));
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        return LocalStores.readDocuments(sqlContext, getFolder(sqlContext, parameters));
    }

    private static Path getFolder(SQLContext sqlContext, Map<String, String> parameters) {
        return LocalStores.getLocation(sqlContext, "cosmosdb", parameters.apply("Database"), parameters.apply("Collection"));
    }
}
