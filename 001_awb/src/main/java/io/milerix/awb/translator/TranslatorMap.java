/*
 * HashMap that also keeps per-engine and per engine and job type tables for looking up translator
 * classes. The three-argument get() checks the most general table first.
 */
package io.milerix.awb.translator;

import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.job.JobType;

import java.util.HashMap;
import java.util.Map;

public class TranslatorMap<K, V> extends HashMap<K, V> implements Map<K, V> {

    /**
     * Entries that apply to all job types of one engine.
     */
    Map<BatchEngine, Map<K, V>> enginetoTranslatorMap = new HashMap<>();
    Map<BatchEngine, Map<JobType, Map<K, V>>> jobTypeAndEngineToTranslatorMap = new HashMap<>();

    public void put(BatchEngine engine, K k, V v) {
        if (!enginetoTranslatorMap.containsKey(engine)) {
            enginetoTranslatorMap.put(engine, new HashMap<K, V>());
        }
        enginetoTranslatorMap.get(engine).put(k, v);
    }

    public void put(BatchEngine engine, JobType jobType, K k, V v) {
        if (!jobTypeAndEngineToTranslatorMap.containsKey(engine)) {
            jobTypeAndEngineToTranslatorMap.put(engine, new HashMap<JobType, Map<K, V>>());
        }
        if (!jobTypeAndEngineToTranslatorMap.get(engine).containsKey(jobType)) {
            jobTypeAndEngineToTranslatorMap.get(engine).put(jobType, new HashMap<>());
        }
        jobTypeAndEngineToTranslatorMap.get(engine).get(jobType).put(k, v);
    }

    /**
     * Checks the plain map, then the engine table, then the engine and job type table. For
     * example, a node class registered in the plain map and also for SPARK returns the plain entry
     * even when SPARK is asked for. A null is returned when no table holds the key.
     */
    public V get(BatchEngine batchEngine, JobType jobType, K k) {
        if (containsKey(k)) {
            return get(k);
        } else if (enginetoTranslatorMap.get(batchEngine) != null && enginetoTranslatorMap.get(batchEngine).containsKey(k)) {
            return enginetoTranslatorMap.get(batchEngine).get(k);
        } else if (jobTypeAndEngineToTranslatorMap.get(batchEngine) != null
                && jobTypeAndEngineToTranslatorMap.get(batchEngine).get(jobType) != null) {
            return jobTypeAndEngineToTranslatorMap.get(batchEngine).get(jobType).get(k);
        }
        return null;
    }
}
