/*
 * A pipeline node that keeps distinct rows over a chosen list of columns from one parent. Each
 * distinct column is held as an OUTPUT Derivation inside a nested Properties object, and those
 * derivations are also indexed by id for property lookups. The migrator calls preConfigure,
 * configure and postConfigure in that order to wire the parent port, build the derivations, and
 * expose one PROPERTY output per derivation. resolveReferences then resolves every derivation and
 * points each output at the input entity its expression reads.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.DistinctContext;
import io.milerix.awb.utils.column.ColumnUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DistinctNode extends PipelineNode implements NodeConfig<DistinctContext> {

    @JsonIgnore
    private Map<String, Entity> idEntityMap = Maps.newHashMap();

    /**
     * Finds a derivation whose original expression equals the given name, ignoring case, because
     * distinct columns are stored as bare column names. Example: CUSTOMER_ID matches customer_id.
     * Returns null when there are no derivations or no match.
     */
    public static String getDerivationIdFromName(DistinctNode node, String name) {
        List<Derivation> derivations = node.getProperties().getDerives();
        if (derivations == null) return null;
        for (Derivation c: derivations) {
            if (c.getOriginalExpression().equalsIgnoreCase(name)) {
                return c.getId();
            }
        }
        return null;
    }

    public static class Properties {

        private static final String DERIVATIONS_KEY = "derivations";

        @JsonProperty(DERIVATIONS_KEY)
        private List<Derivation> derives;

        public List<Derivation> getDerives() {
            return derives;
        }

        public void setDerives(List<Derivation> derives) {
            this.derives = derives;
        }

        private void resolveReferences(Validator validator, DistinctNode node, JobContext jobContext) {
            // Each derivation in the list resolves against this node and reports into the same
            // validator.
            validator.checkOptionalList(
                    derives, DERIVATIONS_KEY,
                    c -> c.resolveReferences(validator, node, jobContext));
        }

        private long getChecksum() {
            // Sums 31 times each derivation's checksum. getDerives must not be null when this
            // runs.
            return getDerives().stream().mapToLong(i -> 31 * i.getChecksum()).sum();
        }
    }

    private Properties properties;

    public List<Derivation> getPropertyDerives() {
        // Callers see an unset derivation list as an empty list.
        return properties.derives == null ? Lists.newArrayList() : properties.derives;
    }

    /**
     * Registers each derivation by id in idEntityMap. Property lookups depend on that index, so
     * properties must be set through this method.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
        for (Entity entity : getPropertyDerives())
            addEntityToMap(idEntityMap, entity.getId(), entity);
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public long getChecksum() {
        return super.getChecksum() + 31 * properties.getChecksum();
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        // An excluded output raises only a LOW-severity warning, and resolution continues.
        boolean anyColumnExcluded = outputEntities.stream().anyMatch(Entity::shouldExclude);
        validator.checkState(!anyColumnExcluded,
                "Distinct entity(column) is excluded, may result in non-unique rows downstream!",
                Severity.LOW);

        properties.resolveReferences(validator, this, jobContext);
        // For each PROPERTY-linked output, the first expression entity of its derivation supplies
        // the input name, so the output reads that column. This depends on the derivations having
        // been resolved just above and each one reading at least one entity.
        outputEntities
                .stream()
                .filter(c -> c.getMapping().getLinkType().equals(Entity.Mapping.REFERENCE_TYPE.PROPERTY))
                .forEach(prop -> {
                    Derivation derive = (Derivation) prop.getReferencedEntity();
                    Entity refInputEntity = (Entity) derive.getExpressionEntities().iterator().next();
                    prop.inputName = refInputEntity.outputName;
                });
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // Marks every PROPERTY-type output as used, then marks each derivation's expression
        // entities as used on the single parent at index 0.
        getOutputEntities()
                .stream()
                .filter(c -> c.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.PROPERTY))
                .forEach(outputEntitiesUsed::add);

        PipelineNode parent = parents.get(0);
        properties.derives.forEach(derive -> {
            Set<Entity> expressionEntities = derive.getExpressionEntities();
            setEntitiesUsedFromParent(parent, expressionEntities);
        });
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return idEntityMap.get(id);
    }

    @Override
    public void preConfigure(DistinctContext context) {

        // A null parent list, or a list of any size other than one, throws IllegalStateException.
        Preconditions.checkState(context.getParents() != null && context.getParents().size() == 1, "Parent node required for Distinct node");
        PipelineNode parent = (PipelineNode) context.getParents().get(0);
        Preconditions.checkNotNull(context.getNodeId(), "Node id can not be null");
        // Example: node id 3 gives id DISTINCT_3 and name Distinct_3.
        setId(String.format("%s_%d", "DISTINCT", context.getNodeId()));
        setName("Distinct_" + context.getNodeId());
        Port input_port = ColumnUtils.getPort("P0", parent);
        addInputPort(input_port.getId(), input_port);

        // Inputs mirror the parent's non-excluded outputs, each linked to the parent by a PORT
        // reference.
        setInputEntities(parent.getOutputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), true, parent, this, Entity.Mapping.REFERENCE_TYPE.PORT))
                .collect(Collectors.toList()));

    }

    @Override
    public void configure(DistinctContext context) {

        //Set Properties List<DERIVED>
        Properties properties = new Properties();
        List<Derivation> derivations = Lists.newArrayList();
        Preconditions.checkNotNull(context.getDistinctColumns(), "Distinct column list can not be null");
        // Each listed column name becomes an OUTPUT derivation with count 1 whose original
        // expression is the name itself, giving one derivation per entry in order.
        for (String expression : context.getDistinctColumns()) {
            Derivation derive = new Derivation();
            derive.setDerivationOutputType(Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
            derive.setId(ColumnUtils.getColumnId(expression, Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT));
            derive.setDerivationOutputCount(1);
            derive.setOriginalExpression(expression);
            derivations.add(derive);
        }
        properties.setDerives(derivations);
        // Goes through setProperties so the id index is filled as well.
        setProperties(properties);

    }

    @Override
    public void postConfigure(DistinctContext context) {

        List<Entity> outputColumns = Lists.newArrayList();
        // Each derivation's original expression, which is its column name, becomes one
        // PROPERTY-typed output column in list order.
        getPropertyDerives().forEach(derive -> {
            String column = derive.getOriginalExpression();
            outputColumns.add(ColumnUtils.getColumn(column, this, this, Entity.Mapping.REFERENCE_TYPE.PROPERTY));
        });

        setOutputEntities(outputColumns);

    }
}
