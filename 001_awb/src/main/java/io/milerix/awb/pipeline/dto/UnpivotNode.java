/*
 * Models an unpivot step that turns chosen input columns of its single parent into rows. Only the
 * first derivation is used. During validation, it gathers the output fields that refer to that
 * derivation, sorts them by reference position, and resolves the named unpivot columns to input or
 * temporary entities. Those resolved entities become what setEntitiesUsedFromParent reports as
 * used from the parent, so validation must run before it.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnpivotNode extends PipelineNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnpivotNode.class);
    private static final String PROPERTIES_KEY = "properties";
    @JsonIgnore
    private Map<String, Entity> idEntityMap = Maps.newHashMap();
    /**
     * Filled by resolveReferences and read by setEntitiesUsedFromParent; it stays empty until
     * then.
     */
    @JsonIgnore
    private List<Entity> unpivotEntities = Lists.newArrayList();
    private Properties properties;

    /**
     * Names of the input columns to unpivot.
     */
    public static class CustomAttributes {
        private static final String UNPIVOTCOLUMNS_KEY = "unpivot_columns";

        @JsonProperty(UNPIVOTCOLUMNS_KEY)
        List<String> unpivotColumns;

        public List<String> getUnpivotColumns() {
            return unpivotColumns;
        }

        public void setUnpivotColumns(List<String> unpivotColumns) {
            this.unpivotColumns = unpivotColumns;
        }
    }

    public static class Properties {
        private static final String DERIVATIONS_KEY = "derivations";

        @JsonProperty(DERIVATIONS_KEY)
        private List<Derivation<CustomAttributes>> derives;

        public List<Derivation<CustomAttributes>> getDerives() {
            return derives;
        }

        public void setDerives(List<Derivation<CustomAttributes>> derives) {
            this.derives = derives;
        }


        /**
         * Expects derives to be non-null.
         */
        private long getChecksum() {
            return derives.stream().mapToLong(i -> 31 * i.getChecksum()).sum();
        }

        private void resolveReferences(Validator validator, JobContext jobContext, UnpivotNode node) {

            // Records a missing or empty derivation list, and the remaining steps are skipped in
            // that case.
            validator.checkState(getDerives() != null && !getDerives().isEmpty(), DERIVATIONS_KEY,
                    "No unpivot column derived");

            if (getDerives() != null && !getDerives().isEmpty()) {

                String derivtaionId = getDerives().get(0).getId();
                // Adds each output entity that refers to the first derivation through a property
                // link, skipping any already present, so running validation again adds no
                // duplicates.
                for (Entity output : node.outputEntities) {
                    if (output.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.PROPERTY) && output.getMapping().getLinkedEntityId().equals(derivtaionId)) {
                        if (!getDerives().get(0).getDerivedFields().contains(output)) {
                            getDerives().get(0).getDerivedFields().add(output);
                        }

                    }
                }

                validator.checkNotNull(getDerives().get(0).getDerivedFields(), "No fields derived from this derivation!", Severity.HIGH);
                // Sorting by reference position gives the derived fields a stable order whatever
                // the order of outputEntities.
                getDerives().get(0).getDerivedFields().sort(Comparator.comparingInt(Entity::getReferencePositionIndex));

                List<String> columns = derives.get(0).getCustomAttributes().getUnpivotColumns();
                validator.checkState(columns != null, CustomAttributes.UNPIVOTCOLUMNS_KEY,
                        "No unpivot columns given");

                if (columns != null && !columns.isEmpty()) {
                    List<Entity> unPivotEntities = Lists.newArrayListWithCapacity(columns.size());
                    // A new list replaces the previous one on each run. Names are looked up in
                    // lower case, and a name that does not resolve still adds a null entry and
                    // records a semantic error.
                    node.setUnpivotEntities(unPivotEntities);

                    columns.stream().forEach(i -> {

                        Entity unpivotEntity = node.getInputOrTempEntityByName(i.toLowerCase());
                        LOGGER.info("Unpivot entity {}", unpivotEntity == null ? null : unpivotEntity.getGivenName());
                        node.getUnpivotEntities().add(unpivotEntity);

                        if (unpivotEntity == null) {
                            LOGGER.error("Invalid unpivot column name {}", i);
                            validator.addThrowable(new RuntimeException(), Code.SEMANTIC_ERROR);
                        }
                    });
                }
            }
        }
    }

    public List<Entity> getUnpivotEntities() {
        return unpivotEntities;
    }

    public void setUnpivotEntities(List<Entity> unpivotEntities) {
        this.unpivotEntities = unpivotEntities;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
        for (Entity entity : getPropertyDerives())
            addEntityToMap(idEntityMap, entity.getId(), entity);
    }

    public List<Derivation<CustomAttributes>> getPropertyDerives() {
        return properties.derives == null ? Lists.newArrayList() : properties.derives;
    }

    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        if (!validator.checkNotNull(properties, PROPERTIES_KEY)) return;
        validator.checkingField(PROPERTIES_KEY);
        properties.resolveReferences(validator, jobContext, this);
        validator.fieldChecked();
    }

    /**
     * Only the first parent is used, and the entities it reports are the resolved unpivot columns
     * with duplicates removed by the set.
     */
    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        PipelineNode parent = parents.get(0);
        Set<Entity> usedEntities = Sets.newHashSet(unpivotEntities);
        setEntitiesUsedFromParent(parent, usedEntities);
    }

    @Override
    public boolean isInteractiveCutPoint() {
        // A cut point only when at least one derivation exists.
        return properties.derives != null && properties.derives.size() > 0;
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return idEntityMap.get(id);
    }

    @Override
    public long getChecksum() {
        return super.getChecksum() + 31 * properties.getChecksum();
    }


}
