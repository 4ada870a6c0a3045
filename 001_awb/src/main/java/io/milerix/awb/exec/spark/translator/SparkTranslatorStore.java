package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.AggregateNode;
import io.milerix.awb.pipeline.dto.DeriveNode;
import io.milerix.awb.pipeline.dto.DistinctNode;
import io.milerix.awb.pipeline.dto.FilterNode;
import io.milerix.awb.pipeline.dto.JoinNode;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.dto.UnionNode;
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
        TranslatorMap<Class, Class> translatorMap = (TranslatorMap<Class, Class>) translatorClasses;
        translatorMap.put(BatchEngine.SPARK, SourceNode.class, SourceTranslator.class);
        translatorMap.put(BatchEngine.SPARK, TargetNode.class, SqlTargetTranslator.class);
        translatorMap.put(BatchEngine.SPARK, DropTableNode.class, DropTableTranslator.class);
        translatorMap.put(BatchEngine.SPARK, FilterNode.class, FilterTranslator.class);
        translatorMap.put(BatchEngine.SPARK, DeriveNode.class, DeriveTranslator.class);
        translatorMap.put(BatchEngine.SPARK, JoinNode.class, JoinTranslator.class);
        translatorMap.put(BatchEngine.SPARK, UnionNode.class, UnionTranslator.class);
        translatorMap.put(BatchEngine.SPARK, AggregateNode.class, AggregateTranslator.class);
        translatorMap.put(BatchEngine.SPARK, DistinctNode.class, DistinctTranslator.class);
    }

    @Override
    public BatchEngine getExecutionEngine() {
        return BatchEngine.SPARK;
    }
}
