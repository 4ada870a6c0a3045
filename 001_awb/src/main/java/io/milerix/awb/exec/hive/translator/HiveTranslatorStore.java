/*
 * Registers the Spark store's translators under the Hive engine: SparkTranslatorStore fills an
 * anonymous map whose put calls are re-keyed to BatchEngine.HIVE before they reach the caller's
 * map, with the Hive translator swapped in where HIVE_TRANSLATORS has one for the node class.
 */
package io.milerix.awb.exec.hive.translator;

import com.google.common.collect.ImmutableMap;

import io.milerix.awb.exec.spark.translator.SparkTranslatorStore;
import io.milerix.awb.pipeline.dto.LookupNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.dto.pivot.PivotNode;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.translator.TranslatorStore;
import io.milerix.awb.translator.TranslatorMap;

import java.util.Map;

/**
 * The translator class of each node class on the Hive engine: the Spark engine's translators,
 * whose SQL Hive runs as it is, except for the nodes whose Hive SQL differs.
 */
public class HiveTranslatorStore implements TranslatorStore {

    private static final Map<Class, Class> HIVE_TRANSLATORS = ImmutableMap.of(
            TargetNode.class, HiveTargetTranslator.class,
            PivotNode.class, HivePivotTranslator.class,
            LookupNode.class, HiveLookupTranslator.class);

    @Override
    public void populate(Map<Class, Class> translatorClasses) {
        // The cast assumes the caller passes a TranslatorMap; any other Map implementation throws
        // ClassCastException here.
        TranslatorMap<Class, Class> translatorMap = (TranslatorMap<Class, Class>) translatorClasses;
        new SparkTranslatorStore().populate(new TranslatorMap<Class, Class>() {
            @Override
            public void put(BatchEngine engine, Class nodeClass, Class translatorClass) {
                // The engine argument is ignored, so every entry the Spark store adds, e.g. one
                // for PivotNode, lands under HIVE, with HivePivotTranslator in place of Spark's
                // class.
                translatorMap.put(BatchEngine.HIVE, nodeClass, HIVE_TRANSLATORS.getOrDefault(nodeClass, translatorClass));
            }

            @Override
            public void put(BatchEngine engine, JobType jobType, Class nodeClass, Class translatorClass) {
                translatorMap.put(BatchEngine.HIVE, jobType, nodeClass, HIVE_TRANSLATORS.getOrDefault(nodeClass, translatorClass));
            }
        });
    }

    @Override
    public BatchEngine getExecutionEngine() {
        return BatchEngine.HIVE;
    }
}
