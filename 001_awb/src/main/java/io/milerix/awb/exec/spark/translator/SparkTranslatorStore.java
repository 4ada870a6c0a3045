/*
 * Registers, for the Spark engine, the translator class of each pipeline node class in the shared
 * translator map. populate casts the plain map it is given to a TranslatorMap and adds every entry
 * under BatchEngine.SPARK. getExecutionEngine reports that same engine. Several node classes can
 * share one translator, as the analytics nodes do; a node class added here needs a translator
 * class with a constructor taking the node and a TranslatorContext, as the translators shown have.
 */
package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.AggregateNode;
import io.milerix.awb.pipeline.dto.AnalyticsDecisionTreeNode;
import io.milerix.awb.pipeline.dto.AnalyticsKMeansClusteringNode;
import io.milerix.awb.pipeline.dto.AnalyticsLogisticRegressionNode;
import io.milerix.awb.pipeline.dto.AnalyticsModelExportNode;
import io.milerix.awb.pipeline.dto.AnalyticsModelImportNode;
import io.milerix.awb.pipeline.dto.AnalyticsRandomForestClassificationNode;
import io.milerix.awb.pipeline.dto.AzureDWNode;
import io.milerix.awb.pipeline.dto.CleanseNode;
import io.milerix.awb.pipeline.dto.CosmosdbTargetNode;
import io.milerix.awb.pipeline.dto.CustomSourceNode;
import io.milerix.awb.pipeline.dto.CustomTargetNode;
import io.milerix.awb.pipeline.dto.CustomTransformationNode;
import io.milerix.awb.pipeline.dto.DeriveNode;
import io.milerix.awb.pipeline.dto.DistinctNode;
import io.milerix.awb.pipeline.dto.ExistsNode;
import io.milerix.awb.pipeline.dto.FilterNode;
import io.milerix.awb.pipeline.dto.FuzzyMatchingNode;
import io.milerix.awb.pipeline.dto.InNotInNode;
import io.milerix.awb.pipeline.dto.JoinNode;
import io.milerix.awb.pipeline.dto.LookupNode;
import io.milerix.awb.pipeline.dto.MapRDBKeyStoreTarget;
import io.milerix.awb.pipeline.dto.RedshiftTargetNode;
import io.milerix.awb.pipeline.dto.SnowFlakeTargetNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.dto.UnionNode;
import io.milerix.awb.pipeline.dto.UnnestNode;
import io.milerix.awb.pipeline.dto.UnpivotNode;
import io.milerix.awb.pipeline.dto.pivot.PivotNode;
import io.milerix.awb.pipeline.nodes.DropTableNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.translator.TranslatorStore;
import io.milerix.awb.translator.TranslatorMap;

import java.util.Map;

/**
 * The translator class of each node class on the Spark engine.
 */
public class SparkTranslatorStore implements TranslatorStore {

    @Override
    public void populate(Map<Class, Class> translatorClasses) {
        // The map must be a TranslatorMap; any other Map makes this cast throw ClassCastException
        // before anything is registered.
        TranslatorMap<Class, Class> translatorMap = (TranslatorMap<Class, Class>) translatorClasses;
        // Each put is keyed by engine and node class, so entries of other engines in the same map
        // stay apart.
        translatorMap.put(BatchEngine.SPARK, SourceNode.class, SourceTranslator.class);
        // The generic TargetNode maps to SqlTargetTranslator; the Snowflake, Cosmos DB, Azure DW,
        // Redshift, key-store and custom targets are keyed by their own classes below.
        translatorMap.put(BatchEngine.SPARK, TargetNode.class, SqlTargetTranslator.class);
        translatorMap.put(BatchEngine.SPARK, DropTableNode.class, DropTableTranslator.class);
        translatorMap.put(BatchEngine.SPARK, FilterNode.class, FilterTranslator.class);
        translatorMap.put(BatchEngine.SPARK, DeriveNode.class, DeriveTranslator.class);
        translatorMap.put(BatchEngine.SPARK, JoinNode.class, JoinTranslator.class);
        translatorMap.put(BatchEngine.SPARK, UnionNode.class, UnionTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AggregateNode.class, AggregateTranslator.class);
        translatorMap.put(BatchEngine.SPARK, DistinctNode.class, DistinctTranslator.class);
        translatorMap.put(BatchEngine.SPARK, UnnestNode.class, UnnestTranslator.class);
        translatorMap.put(BatchEngine.SPARK, CleanseNode.class, CleanseTranslator.class);
        // The set-based and matching nodes; the In/Not In, fuzzy matching, pivot and lookup
        // translators build their joins and subqueries from parent views.
        translatorMap.put(BatchEngine.SPARK, InNotInNode.class, InNotInTranslator.class);
        translatorMap.put(BatchEngine.SPARK, FuzzyMatchingNode.class, FuzzyMatchTranslator.class);
        translatorMap.put(BatchEngine.SPARK, ExistsNode.class, ExistsTranslator.class);
        translatorMap.put(BatchEngine.SPARK, UnpivotNode.class, UnpivotTranslator.class);
        translatorMap.put(BatchEngine.SPARK, PivotNode.class, PivotTranslator.class);
        translatorMap.put(BatchEngine.SPARK, LookupNode.class, LookupTranslator.class);
        // The key-store target node goes to KeyValueTargetTranslator, which writes through the
        // MapR-DB data source.
        translatorMap.put(BatchEngine.SPARK, MapRDBKeyStoreTarget.class, KeyValueTargetTranslator.class);
        translatorMap.put(BatchEngine.SPARK, SnowFlakeTargetNode.class, SnowflakeTargetTranslator.class);
        translatorMap.put(BatchEngine.SPARK, CosmosdbTargetNode.class, CosmosdbTargetTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AzureDWNode.class, AzureDWTargetTranslator.class);
        translatorMap.put(BatchEngine.SPARK, RedshiftTargetNode.class, RedshiftTargetTranslator.class);
        // These five analytics node classes share AnalyticsTranslator; model export has its own
        // translator.
        translatorMap.put(BatchEngine.SPARK, AnalyticsLogisticRegressionNode.class, AnalyticsTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AnalyticsDecisionTreeNode.class, AnalyticsTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AnalyticsRandomForestClassificationNode.class, AnalyticsTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AnalyticsKMeansClusteringNode.class, AnalyticsTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AnalyticsModelImportNode.class, AnalyticsTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AnalyticsModelExportNode.class, AnalyticsModelExportTranslator.class);
        // Custom source, transformation and target nodes each have a translator of their own.
        translatorMap.put(BatchEngine.SPARK, CustomSourceNode.class, CustomSourceTranslator.class);
        translatorMap.put(BatchEngine.SPARK, CustomTransformationNode.class, CustomTransformationTranslator.class);
        translatorMap.put(BatchEngine.SPARK, CustomTargetNode.class, CustomTargetTranslator.class);
    }

    @Override
    public BatchEngine getExecutionEngine() {
        // The same engine every entry in populate is keyed by.
        return BatchEngine.SPARK;
    }
}
