/*
 * Models a pipeline node that cleanses input columns through lookup tables, with each lookup read
 * from JSON as a typed transformation. resolveReferences first indexes the node's output entities
 * by the id of the entity each one references. It then resolves every transformation, whose
 * properties find the cleanup column among the inputs by name and reach its output entity through
 * that index. The resolved columns then feed the checksum and the column-usage pass, which marks a
 * transformation's inputs as used in the first parent only when one of its outputs is used
 * downstream.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CleanseNode extends PipelineNode {

    /**
     * Jackson chooses the subclass from the "type" property, LOOKUP_GENERIC or LOOKUP_INFERRED,
     * and reads the settings from the "lookup" object into properties.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = Transformation.TYPE_KEY)
    @JsonSubTypes({
            @JsonSubTypes.Type(name = Transformation.TYPE_LOOKUP_GENERIC, value = GenericLookupTransformation.class),
            @JsonSubTypes.Type(name = Transformation.TYPE_LOOKUP, value = InferredLookupTransformation.class)
    })
    public static abstract class Transformation<T extends TransformationProperties> {
        static final String TYPE_KEY = "type";
        static final String LOOKUP_KEY = "lookup";

        static final String TYPE_LOOKUP_GENERIC = "LOOKUP_GENERIC";
        static final String TYPE_LOOKUP = "LOOKUP_INFERRED";

        @JsonProperty(LOOKUP_KEY)
        protected T properties;

        public void setProperties(T properties) {
            this.properties = properties;
        }

        // Each method delegates to properties, so a transformation whose JSON lacked a "lookup"
        // object throws a NullPointerException on first use.
        protected void resolveReferences(Validator validator, CleanseNode node) {
            properties.resolveReferences(validator, node);
        }

        protected long getChecksum() {
            return properties.getChecksum();
        }

        protected Stream<Entity> getInputColumns() {
            return properties.getInputColumns();
        }

        protected Stream<Entity> getOutputColumns() {
            return properties.getOutputColumns();
        }
    }

    private interface TransformationProperties {
        void resolveReferences(Validator validator, CleanseNode node);
        long getChecksum();
        Stream<Entity> getInputColumns();
        Stream<Entity> getOutputColumns();
    }

    public static class LookupTransformation<T extends LookupTransformation.Properties> extends Transformation<T>{

        /**
         * Settings shared by both lookup kinds; cleanupColumn and outputEntity are not read from
         * JSON and stay null until resolveReferences fills them.
         */
        public static class Properties extends TableProperties implements TransformationProperties {
            private static final String VALUE_COLUMN_NAME_KEY = "value_column_name";
            private static final String CLEANUP_COLUMN_KEY = "cleanup_column_name";
            private static final String LOOKUP_COLUMN_NAME_KEY = "lookup_column_name";

            @JsonProperty(CLEANUP_COLUMN_KEY)
            protected String cleanupColumnName;

            @JsonIgnore
            protected Entity cleanupColumn;

            @JsonProperty(LOOKUP_COLUMN_NAME_KEY)
            protected String lookupColumnName;

            @JsonProperty(VALUE_COLUMN_NAME_KEY)
            protected String valueColumnName;

            @JsonIgnore
            private Entity outputEntity;

            @Override
            public void resolveReferences(Validator validator, CleanseNode node) {
                super.resolveReferences(validator);

                validator.checkState(!Strings.isNullOrEmpty(schemaName) && !Strings.isNullOrEmpty(tableName), String.format("Unable to getOne table in metadata for node %s", node.getName()));

                // The cleanup column is found by name among the node's inputs, and its id keys the
                // map built by CleanseNode.resolveReferences to reach the matching output entity;
                // an unknown name leaves outputEntity null, which is reported under
                // cleanup_column_name.
                cleanupColumn = node.getInputEntityByName(cleanupColumnName);
                validator.checkState(cleanupColumn != null, "Cleanup column is not a valid input column!");
                outputEntity = cleanupColumn == null ? null : node.getOutputEntityMap().get(cleanupColumn.getId());
                validator.checkNotNull(outputEntity, CLEANUP_COLUMN_KEY);

                // The && short-circuits, so when the lookup name is missing the value name is not
                // checked in this pass, and the two names are compared only when both are present.
                if(validator.checkNotNullAndNotEmpty(lookupColumnName, LOOKUP_COLUMN_NAME_KEY) &&
                    validator.checkNotNullAndNotEmpty(valueColumnName, VALUE_COLUMN_NAME_KEY)) {
                    validator.checkState(!lookupColumnName.equals(valueColumnName), "Lookup and Value columns should be different!");
                }
            }

            /**
             * Reads cleanupColumn, so resolveReferences must have resolved that column first.
             */
            @Override
            public long getChecksum() {
                // The value column name carries its own weight, so swapping the lookup and value
                // column names changes the checksum.
                return cleanupColumn.getChecksum()
                        + 31* AwbUtil.hashCode(tableId)
                        + 31* AwbUtil.hashCode(lookupColumnName)
                        + 31*31* AwbUtil.hashCode(valueColumnName);
            }

            @Override
            public Stream<Entity> getInputColumns() {
                return Stream.of(cleanupColumn);
            }

            @Override
            public Stream<Entity> getOutputColumns() {
                return Stream.of(outputEntity);
            }
        }

        public String getLookupSchemaName() {
            return properties.schemaName;
        }

        public String getLookupTableName() {
            return properties.tableName;
        }

        public String getLookupColumnName() {
            return properties.lookupColumnName;
        }

        public String getValueColumnName() {
            return properties.valueColumnName;
        }

        public Entity getCleanupColumn() {
            return properties.cleanupColumn;
        }
    }

    public static class GenericLookupTransformation extends LookupTransformation<LookupTransformation.Properties>{}

    public static class InferredLookupTransformation extends LookupTransformation<InferredLookupTransformation.Properties>{
        public static class Properties extends LookupTransformation.Properties {
            @Override
            public void resolveReferences(Validator validator, CleanseNode node) {
                // Column names come from the metastore for tableId. With fewer than two columns
                // nothing else is checked and cleanupColumn stays unset. Otherwise column 0
                // becomes the lookup column and column 1 the value column, replacing any names
                // from JSON, so a table with columns code, label gives lookup code and value
                // label.
                List<ColumnProperties> tableColumns = AwbMetastoreUtil.getTableColumns(tableId);
                if(validator.checkState(tableColumns != null && tableColumns.size() >= 2,
                        "table_id", "Please choose a table with 2 columns!")) {
                    lookupColumnName = tableColumns.get(0).getName();
                    valueColumnName = tableColumns.get(1).getName();
                    super.resolveReferences(validator, node);
                }
            }
        }
    }

    public static class Properties {
        private static final String TRANSFORMATION_KEY = "lookups";

        @JsonProperty(TRANSFORMATION_KEY)
        private List<Transformation> transformations;

        public void setTransformations(List<Transformation> transformations) {
            this.transformations = transformations;
        }

        public void resolveReferences(Validator validator, CleanseNode node, JobContext jobContext) {
            // A missing "lookups" array becomes an empty list, which the checksum, cut-point and
            // column-usage methods rely on after resolution.
            if(transformations == null) {
                transformations = Lists.newArrayList();
            }
            if(transformations.size() > 0){
                validator.checkList(transformations, TRANSFORMATION_KEY, transformation -> {
                    transformation.resolveReferences(validator, node);
                });
            }
        }

        /**
         * Each term is the hash of the transformation's class simple name plus 31 times its
         * checksum. Because the terms are summed, reordering the same lookups leaves the total
         * unchanged, while switching a lookup between generic and inferred changes it.
         */
        private long getChecksum() {
            return transformations.stream()
                    .mapToLong(i -> i.getClass().getSimpleName().hashCode() + 31*i.getChecksum())
                    .sum();
        }
    }

    private Properties properties;

    /**
     * Output entities keyed by the id of the entity each one references, rebuilt on every
     * resolveReferences.
     */
    @JsonIgnore
    protected Map<String, Entity> outputEntityMap;

    public CleanseNode(){
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public List<Transformation> getTransformations() {
        return properties.transformations;
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkingField("properties");
        // Must be filled before the transformations resolve, since they fetch their output entity
        // from it; if two outputs reference the same id, the later one replaces the earlier.
        outputEntityMap = Maps.newHashMap();
        getOutputEntities().forEach(entity -> {
            outputEntityMap.put(entity.getReferencedEntity().getId(), entity);
        });
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    public Map<String, Entity> getOutputEntityMap() {
        return outputEntityMap;
    }

    @Override
    public long getChecksum() {
        return super.getChecksum() + 31*properties.getChecksum();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return properties.transformations.size() > 0;
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        PipelineNode parent = parents.get(0);
        properties.transformations.forEach(transformation -> {
            if(transformation.getOutputColumns().anyMatch(outputEntitiesUsed::contains)) {
                setEntitiesUsedFromParent(parent, ((Stream<Entity>) transformation.getInputColumns()).collect(Collectors.toSet()));
            }
        });
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    /**
     * Applies the same used-output test as setEntitiesUsedFromParent to a single transformation.
     */
    public boolean isTransformationUsed(Transformation t) {
        Stream<Column> transformedColumns = t.getOutputColumns();
        return transformedColumns.anyMatch(outputEntitiesUsed::contains);
    }
}
