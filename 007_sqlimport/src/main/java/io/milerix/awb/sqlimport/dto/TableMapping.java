/*
 * Describes one source table found in the imported SQL and the entity it is mapped to. A mapping
 * built from a TableIdentifier holds only the recommendation with the original schema and table
 * names, and neither constructor sets the target, which travels under to_entity_id as a
 * $type/$value pair. getTableIdentifier turns the recommendation back into a lookup key, using the
 * default schema name when none was given.
 */
package io.milerix.awb.sqlimport.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.sqlimport.structure.TableIdentifier;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableMapping {

    private static final String TABLE_ENTITY = "table";
    private static final String TYPE_KEY = "$type";
    private static final String VALUE_KEY = "$value";
    private static final String TABLE_NAME_KEY = "original_table_name";
    private static final String SCHEMA_NAME_KEY = "original_schema_name";
    private static final String RECOMMENDATION_KEY = "recommendation";
    private static final String ENTITY_TYPE_KEY = "entity_type";
    private static final String ENTITY_ID_KEY = "to_entity_id";
    /**
     * Used as the schema name whenever the recommendation's schema is null or empty.
     */
    private static final String DEFAULT_DATABASE = "default";

    /**
     * Target side of a mapping; ImportHandler reads only its value, as the table id to load.
     */
    public static class TableMappingEntity {
        @JsonProperty(TYPE_KEY)
        private String type;
        @JsonProperty(VALUE_KEY)
        private String value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Table and schema names as they appeared in the imported SQL.
     */
    public static class Recommendation {
        @JsonProperty(TABLE_NAME_KEY)
        private String originalTableName;
        @JsonProperty(SCHEMA_NAME_KEY)
        private String originalSchemaName;

        public String getOriginalTableName() {
            return originalTableName;
        }

        public void setOriginalTableName(String originalTableName) {
            this.originalTableName = originalTableName;
        }

        public String getOriginalSchemaName() {
            return originalSchemaName;
        }

        public void setOriginalSchemaName(String originalSchemaName) {
            this.originalSchemaName = originalSchemaName;
        }
    }

    @JsonProperty(RECOMMENDATION_KEY)
    private Recommendation recommendation;
    /**
     * Both constructors leave this at table; an entity_type value in incoming JSON replaces it.
     */
    @JsonProperty(ENTITY_TYPE_KEY)
    private String entityType = TABLE_ENTITY;
    @JsonProperty(ENTITY_ID_KEY)
    private TableMappingEntity tableMappingEntity;

    public TableMapping(){ }

    /**
     * Leaves tableMappingEntity null, so with NON_NULL the to_entity_id key is omitted until a
     * target is set.
     */
    public TableMapping(TableIdentifier tableIdentifier) {
        recommendation = new Recommendation();
        recommendation.setOriginalSchemaName(tableIdentifier.schemaName);
        recommendation.setOriginalTableName(tableIdentifier.tableName);
    }

    public Recommendation getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(Recommendation recommendation) {
        this.recommendation = recommendation;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public TableMappingEntity getTableMappingEntity() {
        return tableMappingEntity;
    }

    public void setTableMappingEntity(TableMappingEntity tableMappingEntity) {
        this.tableMappingEntity = tableMappingEntity;
    }

    /**
     * Ignored so the derived identifier is never written or expected as a JSON property.
     */
    @JsonIgnore
    public TableIdentifier getTableIdentifier() {
        if(recommendation != null){
            String originalSchemaName = recommendation.getOriginalSchemaName();
            // For example, schema null or "" with table orders gives TableIdentifier(default,
            // orders), while a schema sales gives (sales, orders); the table name is passed
            // through even if it is null.
            originalSchemaName = (originalSchemaName == null || originalSchemaName.isEmpty()) ? DEFAULT_DATABASE : recommendation.getOriginalSchemaName();
            String originalTableName = recommendation.getOriginalTableName();
            return new TableIdentifier(originalSchemaName, originalTableName);
        }
        // With no recommendation there is no key, and ImportHandler skips such a mapping.
        return null;
    }
}
