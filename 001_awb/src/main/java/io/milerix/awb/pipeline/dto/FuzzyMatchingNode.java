/*
 * Describes a pipeline node that compares columns of an input table with columns of a lookup
 * table, either exactly or with a named fuzzy function, and can add derived output columns. Its
 * configuration is read from JSON into nested holders. Properties names the two ports and lists
 * MatchProperties; each MatchProperties pairs input and lookup column names in ColumnDetails and
 * may carry MatchAttributes with a function and threshold. resolveReferences walks this tree from
 * Properties down: it finds the linked nodes and the entities behind each column pair, and links
 * derived output columns to match property ids. The accessors and setEntitiesUsedFromParent read
 * what it builds, and each holder adds a hash to the node checksum.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuzzyMatchingNode extends PipelineNode{
    private static final Logger LOGGER = LoggerFactory.getLogger(FuzzyMatchingNode.class);

    /**
     * Type and function names recognised in the JSON; only FUZZY and LEVENSHTEIN are tested in
     * this file.
     */
    public static final String MATCHING_ALGO_EXACT_KEY = "EXACT";
    public static final String MATCHING_ALGO_FUZZY_KEY = "FUZZY";
    public static final String MATCHING_ALGO_FUZZY_SOUNDEX_KEY = "SOUNDEX";
    public static final String MATCHING_ALGO_FUZZY_LEVENSHTEIN_KEY = "LEVENSHTEIN";

    /**
     * Holds the "high" threshold read from JSON. As a primitive it defaults to 0.0 when the key is
     * absent.
     */
    public static class MatchThreshold {
        private static final String HIGH_KEY = "high";

        @JsonProperty(HIGH_KEY)
        private double highKey;

        public double getHighKey() {
            return highKey;
        }

        private long getChecksum() {
            return AwbUtil.hashCode(highKey);
        }
    }

    public static class MatchAttributes {
        private static final String MATCH_FUNCTION = "match_function";
        private static final String MATCH_THRESHOLD = "match_threshold";

        @JsonProperty(MATCH_FUNCTION)
        private String matchFunction;
        @JsonProperty(MATCH_THRESHOLD)
        private MatchThreshold matchThreshold;

        public String getMatchFunction() {
            return matchFunction;
        }

        /**
         * Throws NullPointerException if no threshold object was given, and resolveReferences
         * rules that out only for LEVENSHTEIN.
         */
        public double getMatchThreshold() {
            return matchThreshold.highKey;
        }

        /**
         * The function name is always required, but a threshold object is required only for
         * LEVENSHTEIN, so a SOUNDEX match may omit it. Failures are thrown by Preconditions rather
         * than collected by a validator.
         */
        public void resolveReferences(String id) {

            Preconditions.checkNotNull(matchFunction, AwbUtil.prepareErrorMessageForNullValue(MATCH_FUNCTION));

            if(matchFunction.equals(MATCHING_ALGO_FUZZY_LEVENSHTEIN_KEY)){
                Preconditions.checkNotNull(matchThreshold, AwbUtil.prepareErrorMessageForNullValue(MATCH_THRESHOLD));

                Preconditions.checkNotNull(matchThreshold.getHighKey(), AwbUtil.prepareErrorMessageForNullValue(MATCH_THRESHOLD));
            }

        }

        private long getChecksum() {
            // An absent threshold adds 0 to the sum.
            return AwbUtil.hashCode(matchFunction) + (31 * (matchThreshold == null ? 0 : matchThreshold.getChecksum()));
        }
    }


    public static class ColumnDetails {
        private static final String INPUT_COLUMN_NAME_KEY = "input_column_name";
        private static final String LOOKUP_COLUMN_NAME_KEY = "lookup_column_name";
        @JsonProperty(INPUT_COLUMN_NAME_KEY)
        private String inputColumnName;

        @JsonProperty(LOOKUP_COLUMN_NAME_KEY)
        private String lookupColumnName;

        /**
         * Input and lookup entities found by resolveReferences; null until it runs.
         */
        @JsonIgnore
        private ImmutablePair<Entity, Entity> matchColumnDetails;

        public String getInputColumn() {
            return inputColumnName;
        }

        public String getLookupColumn() {
            return lookupColumnName;
        }

        /**
         * Both names are looked up among this node's own input entities. A missing column is
         * reported through the validator rather than thrown, and the pair is still stored, so
         * either side may be null.
         */
        public void resolveReferences(FuzzyMatchingNode node, Validator validator){
            Entity inputEntity = node.getInputEntityByName(this.inputColumnName);
            Entity lookupEntity = node.getInputEntityByName(this.lookupColumnName);

            validator.checkNotNull(inputEntity, String.format("%s not found", inputColumnName));
            validator.checkNotNull(lookupEntity, String.format("%s not found", lookupColumnName));

            this.matchColumnDetails = new ImmutablePair<Entity, Entity>(inputEntity, lookupEntity);
        }

        public ImmutablePair<Entity, Entity> getMatchColumnDetails() {
            return this.matchColumnDetails;
        }

        private long getChecksum() {
            return AwbUtil.hashCode(inputColumnName) + 31 * AwbUtil.hashCode(lookupColumnName);
        }

    }

    /**
     * Custom attributes of a derivation: the id of the match property that a derived output column
     * is linked to.
     */
    public static class CustomAttributes {
        private static final String REFERENCE_MATCH_PROPERTY_ID = "reference_match_property_id";

        @JsonProperty(REFERENCE_MATCH_PROPERTY_ID)
        private String referenceMatchPropertyId;

        @JsonIgnore
        public String getReferenceMatchId() {
            return referenceMatchPropertyId;
        }
    }

    public static class MatchProperties {
        private static final String ID = "id";
        private static final String TYPE = "type";
        private static final String COLUMN_DETAILS = "column_details";
        private static final String MATCH_ATTRIBUTES =  "match_attributes";
        //match properties
        @JsonProperty(ID)
        private String id;
        public void setId(){this.id = id;}
        @JsonProperty(TYPE)
        private String typeOf;
        public void setType(){this.typeOf = typeOf;}

        @JsonProperty(COLUMN_DETAILS)
        private List<ColumnDetails> columnDetails;
        @JsonProperty(MATCH_ATTRIBUTES)
        private MatchAttributes matchAttributes;

        @JsonIgnore
        private List<ImmutablePair<Entity, Entity>> matchColumnPairs;

        public String getId() {
            return id;
        }

        public String getMatchType() {
            return typeOf;
        }

        public String getCustom() {
            return matchAttributes.getMatchFunction();
        }

        public double getThreshold() {
            return matchAttributes.getMatchThreshold();
        }

        /**
         * Builds a new map from input column name to lookup column name. If two entries share an
         * input name, the later one wins.
         */
        public Map<String, String> getColumnDetails() {
            Map<String, String> hashMapColumnDetails = new HashMap<>();
            for (ColumnDetails c : columnDetails) {
                hashMapColumnDetails.put(c.getInputColumn(), c.getLookupColumn());
            }
            return hashMapColumnDetails;
        }

        public List<ImmutablePair<Entity, Entity>>  getMatchColumnPairs(){
            return matchColumnPairs;
        }

        /**
         * id and type are mandatory, and a missing one is thrown. Match attributes are checked
         * only for the FUZZY type, so other types need none. Column details are resolved inside
         * the validator's column_details field scope, and matchColumnPairs then lists their pairs
         * in the same order.
         */
        public void resolveReferences(FuzzyMatchingNode node, Validator validator) {
            Preconditions.checkNotNull(id, AwbUtil.prepareErrorMessageForNullValue(ID));

            Preconditions.checkNotNull(typeOf, AwbUtil.prepareErrorMessageForNullValue(TYPE));

            if (typeOf != null &&  typeOf.equals(MATCHING_ALGO_FUZZY_KEY)) {
                matchAttributes.resolveReferences(id);
            }

            validator.checkingField(COLUMN_DETAILS);
            this.columnDetails.forEach(c -> c.resolveReferences(node, validator));
            validator.fieldChecked();

            Preconditions.checkNotNull(columnDetails, "Column Details are empty");


            this.matchColumnPairs = Lists.newArrayList();
            this.columnDetails.forEach(columnsInfo -> this.matchColumnPairs.add(columnsInfo.getMatchColumnDetails()));


        }


        private long getChecksum() {
            // Each column detail's checksum is weighted by 31 before summing, and absent lists or
            // attributes add 0. Because the terms are summed, reordering the column details leaves
            // the result unchanged.
            return AwbUtil.hashCode(id) + 31 * AwbUtil.hashCode(typeOf) + 31 * (columnDetails == null ? 0 : columnDetails.stream().mapToLong(i -> 31 * i.getChecksum()).sum())
                    +
                    31 * (matchAttributes == null ? 0 : matchAttributes.getChecksum());
        }

    }

    /**
     * Top-level JSON settings, plus the linked nodes and the derivation map found during
     * resolution.
     */
    public static class Properties {
        private static final String LOOKUP_PORT_ID_KEY = "lookup_port_id";

        private static final String INPUT_PORT_ID_KEY = "input_port_id";
        private static final String MATCH_PROPERTIES_KEY = "match_properties";
        private static final String DERIVATIONS_KEY = "derivations";
        @JsonProperty(LOOKUP_PORT_ID_KEY)
        private String lookupPortId;

        @JsonProperty(INPUT_PORT_ID_KEY)
        private String inputPortID;

        @JsonProperty(MATCH_PROPERTIES_KEY)
        private List<MatchProperties> matchProperties;

        @JsonProperty(DERIVATIONS_KEY)
        protected List<Derivation<CustomAttributes>> derives;


        @JsonIgnore
        private PipelineNode lookupTable;

        @JsonIgnore
        private PipelineNode inputTable;
        @JsonIgnore
        private List<ColumnDetails> columnDetails;

        /**
         * Maps a match property id to the derived output column linked to it. It stays null until
         * resolveReferences gets past the linked-node checks.
         */
        @JsonIgnore
        private Map<String, Entity> matchPropertyToColumn;

        public List<Derivation<CustomAttributes>> getDerives() {
            return derives;
        }

        /**
         * Port ids are mandatory and a missing one is thrown; each id is followed to the node
         * linked to that port. Missing derivations become an empty list. If either linked node is
         * missing, the validator records it and resolution stops there, leaving
         * matchPropertyToColumn null and the match properties unresolved.
         */
        public void resolveReferences(Validator validator, FuzzyMatchingNode node) {
            Preconditions.checkNotNull(inputPortID, AwbUtil.prepareErrorMessageForNullValue(INPUT_PORT_ID_KEY));

            Preconditions.checkNotNull(lookupPortId, AwbUtil.prepareErrorMessageForNullValue(LOOKUP_PORT_ID_KEY));

            lookupTable = node.getPort(lookupPortId).getLinkedNode();
            inputTable = node.getPort(inputPortID).getLinkedNode();

            if (derives == null) {
                derives = Lists.newArrayListWithCapacity(0);
            }


            if (!validator.checkNotNull(lookupTable, LOOKUP_PORT_ID_KEY)) return;

            if (!validator.checkNotNull(inputTable, INPUT_PORT_ID_KEY)) return;

            matchPropertyToColumn = Maps.newHashMap();

            // Each match property is resolved through the validator's list check, which resolves
            // its ColumnDetails and fills its column pairs.
            validator.checkList(matchProperties, MATCH_PROPERTIES_KEY, matchProperty -> {
                matchProperty.resolveReferences(node, validator);
            });

            if (derives != null && derives.size() > 0) {

                // Only output columns referenced as PROPERTY, whose derivation carries custom
                // attributes, are mapped, and such a column must name its match property id. If
                // two columns name the same id, the later one stays in the map.
                node.getOutputEntities().forEach(outputEntity -> {
                    if (outputEntity.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.PROPERTY) {
                        Derivation derivation = (Derivation) outputEntity.getReferencedEntity();
                        if (derivation != null) {
                            CustomAttributes customAttributes = (CustomAttributes) derivation.getCustomAttributes();
                            if (customAttributes != null) {
                                String columnFromMatchId = customAttributes.getReferenceMatchId();
                                Preconditions.checkNotNull(columnFromMatchId, "Match Score Column Name cannot be null");
                               this.matchPropertyToColumn.put(columnFromMatchId, outputEntity);
                            }
                        }
                    }
                });


            }
        }

        public Map<String, Entity> getMatchPropertyToColumn(){
            return this.matchPropertyToColumn;
        }


        private long getChecksum() {
            return AwbUtil.hashCode(lookupPortId) + 31 * AwbUtil.hashCode(inputPortID)+
                    31 * (columnDetails == null ? 0 : columnDetails.stream().mapToLong(i -> 31 * i.getChecksum()).sum()) +
                    31 * (matchProperties == null ? 0 : matchProperties.stream().mapToLong(i -> i.getChecksum()).sum()) +
                    31 * (derives == null ? 0 : derives.stream().mapToLong(i -> 31 * i.getChecksum()).sum());
        }
    }

    /**
     * Derivations keyed by entity id, filled by setProperties and read by getPropertyEntityById.
     */
    @JsonIgnore
    private Map<String, Entity> idEntityMap = Maps.newHashMap();

    private Properties properties;

    public Properties getProperties() {
        return properties;
    }

    /**
     * Registers every derivation under its id so that property-referenced columns can find it.
     * With no properties or no derivations, the map is left as it is.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
        if (properties == null || properties.getDerives() == null) return;
        for (Entity entity : properties.getDerives()) {
            addEntityToMap(idEntityMap, entity.getId(), entity);
        }
    }

    public PipelineNode getLookupTable(){
        return this.properties.lookupTable;
    }

    public PipelineNode getInputTable(){
        return this.properties.inputTable;
    }

    public List<MatchProperties> getMatchColumns() {
        return this.properties.matchProperties;
    }

    public Entity getMappedColumnName(String id){

        // Returns null for an unknown id, and needs resolveReferences to have built the map.
        return getProperties().getMatchPropertyToColumn().get(id);

    }


    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkingField("properties");

        properties.resolveReferences(validator, this);

        validator.fieldChecked();
    }


    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {

        // Collects, for each owner node, the parent columns behind both sides of every match pair.
        Map<PipelineNode, Set<Entity>> entityHashMap = Maps.newConcurrentMap();

        // Every non-excluded output column of this node counts as used.
        outputEntities.stream().filter(c->!c.shouldExclude()).forEach(outputEntitiesUsed::add);

         getMatchColumns().forEach(matchProperty ->
             matchProperty.getMatchColumnPairs().forEach(pair -> {
                //For a pair of EXACT or FUZZY matching, find the input & lookup entities
                List<Entity> usedEntities = Lists.newArrayList();
                usedEntities.add(pair.getLeft());
                usedEntities.add(pair.getRight());

                 usedEntities.forEach(entity -> {
                     // A side with no referenced entity is skipped; any other is grouped under the
                     // node that owns its referenced entity.
                     if ( entity.getReferencedEntity() != null) {

                         Entity referencedEntity = entity.getReferencedEntity();
                         Set<Entity> usedEntitiesSet = entityHashMap.getOrDefault(referencedEntity.getOwnerNode(), Sets.newHashSet());
                         usedEntitiesSet.add(referencedEntity);
                         entityHashMap.put(referencedEntity.getOwnerNode(),usedEntitiesSet );
                     }

                 });

            })
        );

        parents.forEach(parent->{
            // A parent none of whose columns appear in a match pair has no entry, so it
            // contributes an empty set.
            Set<Entity> entitiesUsed = entityHashMap.getOrDefault(parent, Sets.newHashSet());
            // Adds the collected columns to the parent's own used set.
            parent.outputEntitiesUsed.addAll(entitiesUsed);
        });

    }


    @Override
    protected Entity getPropertyEntityById(String id) {
        return idEntityMap.get(id);
    }

    @Override
    public boolean isInteractiveCutPoint() {
        // This node is never an interactive cut point.
        return false;
    }

    @Override
    public long getChecksum() {
        // Combines the base checksum with the properties checksum, which covers the ports, the
        // match properties and the derivations.
        return super.getChecksum() + 31 * properties.getChecksum();
    }
}
