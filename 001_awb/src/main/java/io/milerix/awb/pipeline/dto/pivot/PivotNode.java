/*
 * Pipeline node for a pivot step, filled by Jackson with a PivotConfiguration and PivotProperties.
 * setProperties indexes the property derivations by id for getPropertyDerives lookups.
 * resolveReferences checks both parts are present and builds id maps for aggregations and pivot
 * values. It then hands off to PivotProperties.resolveReferences and maps each (aggregation id,
 * pivot value id) pair to its pivot-output derivation, which getDerivation serves. The id lookups
 * and getDerivation return null until resolveReferences has run. setEntitiesUsedFromParent marks
 * the aggregate, pivot and group-by columns as used from the single parent.
 */
package io.milerix.awb.pipeline.dto.pivot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.CustomAttributes;
import io.milerix.awb.pipeline.dto.Derivation;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.aggregate.GroupByAttributes;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PivotNode extends PipelineNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(PivotNode.class);

    @JsonProperty("pivot_configurations")
    private PivotConfiguration pivotConfiguration;

    @JsonProperty("properties")
    private PivotProperties properties;




    /**
     * Filled only by setProperties and read by getPropertyEntityById.
     */
    @JsonIgnore
    private Map<String,Entity> idEntityMap;

    /**
     * Keyed by the (aggregation id, pivot value id) pair from each pivot output's attributes.
     */
    @JsonIgnore
    private Map<ImmutablePair<String,String>, Derivation> pivotValueAggFnToDerivationMap;

    public PivotNode() {
        idEntityMap = Maps.newHashMap();
        pivotValueAggFnToDerivationMap = Maps.newHashMap();
    }



    public PivotProperties getProperties() {
        return properties;
    }

    /**
     * A null argument clears the field but leaves any entities already in idEntityMap in place.
     */
    public void setProperties(PivotProperties properties) {
        this.properties = properties;
        if (properties == null)
            return;
        for ( Entity entity: properties.getPropertyDerives()){
            addEntityToMap(idEntityMap, entity.getId(), entity);
        }
    }


    public PivotConfiguration getPivotConfiguration() {
        return pivotConfiguration;
    }

    /**
     * Replaced wholesale in resolveReferences; before that, getPivotAggregation and getPivotValue
     * return null.
     */
    private Map<String, PivotAggregation> pivotAggregationMap = Maps.newHashMap();

    private Map<String, PivotValue> pivotValueMap = Maps.newHashMap();

    /**
     * Derivations are split by their custom attributes type: GroupByAttributes here,
     * PivotOutputAttributes below. Derivations of other types appear in neither list.
     */
    public List<Derivation<CustomAttributes>> getGroupBys() {
        return getPivotProperties().getPropertyDerives().stream()
                .filter(i -> i.getCustomAttributes() instanceof GroupByAttributes)
                .collect(Collectors.toList());
    }

    public List<Derivation<CustomAttributes>> getPivotOutputs() {
        return getPivotProperties().getPropertyDerives().stream()
                .filter(i -> i.getCustomAttributes() instanceof PivotOutputAttributes)
                .collect(Collectors.toList());
    }

    public List<PivotAggregation> getAggregates() {
        return getPivotProperties().getPivotAggregations();
    }

    public PivotValue getPivotValue(String id) {
        return pivotValueMap.get(id);
    }

    public PivotAggregation getPivotAggregation(String id) {
        return pivotAggregationMap.get(id);
    }



    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkNotNull(pivotConfiguration, "PivotConfiguration cannot be empty!!", Severity.HIGH);
        validator.checkNotNull(properties, "properties cannot be empty!!", Severity.HIGH);
        // Collectors.toMap throws IllegalStateException when two aggregations, or two pivot
        // values, share an id.
        pivotAggregationMap = getPivotProperties().getPivotAggregations().stream()
                .collect(Collectors.toMap(agg -> agg.id, agg -> agg));
        pivotValueMap = pivotConfiguration.getPivotValues().stream()
                .collect(Collectors.toMap(pivotValue -> pivotValue.id, pivotValue -> pivotValue));

        validator.checkingField("properties");
        // This step also sets every pivot output's original expression to "1" before the
        // derivations are resolved.
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();

        List<Derivation<CustomAttributes>> pivotOutputs = getPivotOutputs();

        validator.checkNotNull(pivotOutputs, "Pivot outputs cannot be empty!!", Severity.HIGH);
        // Each pivot output must point at a pivot value that exists in pivotValueMap.
        for (Derivation pivotOutput : pivotOutputs){
            PivotOutputAttributes pivotOutputAttributes =  ((PivotOutputAttributes)pivotOutput.getCustomAttributes());
            String aggregationId = pivotOutputAttributes.getPivotAggregationId();
            String pivotValueId = pivotOutputAttributes.getPivotValueId();
            validator.checkState(pivotValueMap.get(pivotValueId) != null, String.format("Pivot value missing for column : %s",pivotOutput.getDerivedField().getGivenName()), Severity.HIGH, Code.SEMANTIC_ERROR);
            // For example, aggregation "a1" and value "v1" give key (a1, v1). A later output with
            // the same pair replaces the earlier one.
            pivotValueAggFnToDerivationMap.put(new ImmutablePair(aggregationId, pivotValueId), pivotOutput);
        }
    }

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // Only the first parent is used; PivotProperties requires exactly one incoming node.
        PipelineNode parent = parents.get(0);
        Set<Entity> usedEntities = Sets.newHashSet();
        // Aggregate columns, the pivot column and group-by original expressions are all looked up
        // by name. Collecting them in a HashSet means a column used in several roles is recorded
        // once, by Entity equality.
        getAggregates().stream().forEach(i -> {
            LOGGER.trace("aggregate column + " + i.aggColumn);
            Entity aggregateColumn = getInputOrTempEntityByName(i.aggColumn);
            LOGGER.trace(" aggregateColumn"+ aggregateColumn);
            usedEntities.add(aggregateColumn);
        } );
        Entity pivotColumn = getInputOrTempEntityByName(pivotConfiguration.getColumn());
        LOGGER.trace(" pivotColumn" + pivotColumn);
        usedEntities.add(pivotColumn);
        getGroupBys().stream().forEach(i -> {
            LOGGER.trace(" original expression" +i.getOriginalExpression());
            usedEntities.add(getInputOrTempEntityByName(i.getOriginalExpression()));
        });
        setEntitiesUsedFromParent(parent, usedEntities);
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return idEntityMap.get(id);
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return false;
    }


    private PivotProperties getPivotProperties() {
        return  properties;
    }


    /**
     * Returns null when no pivot output was defined for the pair.
     */
    public Derivation<CustomAttributes> getDerivation(String aggregationId, String pivotValueId) {

        ImmutablePair<String, String> key =  new ImmutablePair<>(aggregationId, pivotValueId);
        return pivotValueAggFnToDerivationMap.get(key);
    }
}
