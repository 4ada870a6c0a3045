/*
 * Entities are the named columns and derivations carried by pipeline nodes, read from JSON and
 * told apart by the "entity_type" property. After reading, resolveReferences(validator, node,
 * jobContext) binds an entity to its owning node. It then uses the mapping to fill fromNodeId,
 * inputName, referencedEntity and linkedPort, and finally calls the subclass hook. Names given
 * through the setters are stored lower case. Equality and hashing use only the id, while
 * getChecksum also folds in the name and the mapping. getOutputName(node) decides which name
 * another node sees.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.api.BoundaryNode;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.pipeline.SourceVertex;
import io.milerix.awb.utils.config.AwbUtil;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "entity_type" value selects the subtype, and Derivation is built when the property is
 * absent; visible = true also hands the value to the subtype as an ordinary property.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        defaultImpl = Derivation.class,
        property = "entity_type",
        visible = true
)
@JsonSubTypes({
        // Both COLUMN and NORMALIZATION deserialize into Column, so the JSON type name alone does
        // not tell them apart.
        @JsonSubTypes.Type(name = EntityType.Constants.COLUMN, value = Column.class),
        @JsonSubTypes.Type(name = EntityType.Constants.DERIVATION, value = Derivation.class),
        @JsonSubTypes.Type(name = EntityType.Constants.NORMALIZATION, value = Column.class)
})
public abstract class Entity {

    private static final Logger LOGGER = LoggerFactory.getLogger(Entity.class);
    private static final String ID_KEY ="id";
    private static final String NAME_KEY ="name";
    private static final String MAPPING_KEY = "mapping";
    protected static final String ENTITY_TYPE_KEY ="entity_type";
    private static final String ERROR_UNMAPPED_ENTITY="Entity is unmapped";

    // The id is the entity's identity: equals, hashCode and getChecksum all read it and fail with
    // NullPointerException if it is null.
    @JsonProperty(ID_KEY)
    protected String id;

    @JsonProperty(MAPPING_KEY)
    private Mapping mapping;

    @JsonProperty(NAME_KEY)
    protected String givenName;

    // The name this entity is read under on its owner node; it is left null until
    // resolveReferences fills it from the mapping.
    @JsonIgnore
    protected String inputName;

    @JsonIgnore
    protected String outputName;

    @JsonIgnore
    protected PipelineNode ownerNode;

    // The entity this one takes its value from; it stays null until resolution, or until the copy
    // constructor points it at the source entity.
    @JsonIgnore
    @Nullable
    protected Entity referencedEntity;

    @JsonIgnore
    @Nullable
    protected String fromNodeId;

    @JsonIgnore
    @Nullable
    protected Port linkedPort;

    @JsonIgnore
    protected Properties properties;

    @JsonIgnore
    private boolean additive;

    Entity(){}

    // Copies the id, the name and a new Mapping built from the source's mapping, and links back to
    // the source through referencedEntity. The owner node, the names, the port and the properties
    // are left unset.
    Entity(Entity that) {
        this.id = that.id;
        this.givenName = that.givenName;
        this.referencedEntity = that;
        this.mapping = new Mapping(that.mapping);
        additive = false;
    }

    public boolean isAdditive() {
        return additive;
    }

    public void setAdditive(boolean additive) {
        this.additive = additive;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromNodeId() {
        return fromNodeId;
    }

    public void setFromNodeId(String fromNodeId) {
        this.fromNodeId = fromNodeId;
    }

    public String getGivenName() {
        return givenName;
    }

    @JsonProperty(NAME_KEY)
    public void setGivenName(final String name) {
        // Names are kept lower case, so "Amount" is stored as "amount"; a null name stays null.
        this.givenName = null == name ? null : name.toLowerCase();
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getInputName() {
        return inputName;
    }

    public void setInputName(String storageName) {
        // The input name is lowered like givenName, but setOutputName stores its value unchanged.
        this.inputName = null == storageName ? null : storageName.toLowerCase();
    }

    public void setMapping(Mapping mapping) {
        this.mapping = mapping;
    }

    // Replaces any existing mapping with a new one. Null ids are simply not set, and
    // referencePositionIndex keeps its default of 0.
    public void setupMapping(Mapping.REFERENCE_TYPE linkType, String referenceId, String referencePortId) {
        Mapping componentMap = new Mapping();
        componentMap.setLinkType(linkType);
        if(referenceId != null) componentMap.setLinkedEntityId(referenceId);
        if(referencePortId != null) componentMap.setLinkedPortId(referencePortId);

        setMapping(componentMap);
    }

    public Mapping getMapping() {
        return mapping;
    }

    @Nullable
    public Entity getReferencedEntity() {
        return referencedEntity;
    }

    @Nullable
    public Port getLinkedPort() {
        return linkedPort;
    }

    // Requires a mapping; with none, this read throws NullPointerException.
    public Mapping.REFERENCE_TYPE getReferenceType() {
        return mapping.linkType;
    }

    public int getReferencePositionIndex() {
        return mapping.referencePositionIndex;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getOutputName() {
        return outputName;
    }


    // An entity that is an output of a BoundaryNode shows its inputName to every other node, and
    // its outputName to the owner itself. In any other case the outputName is returned. A null
    // referencingNode is only logged, and since null never equals the owner, a boundary owner then
    // yields inputName. ownerNode must already be set by resolveReferences.
    public String getOutputName(PipelineNode referencingNode) {
        if (referencingNode == null) {
            LOGGER.debug("Referencing Node is null");
        }
        if (ownerNode.getOutputEntities().contains(this)) {
            return ownerNode instanceof BoundaryNode && ownerNode != referencingNode ? inputName : outputName;
        } else {
            return outputName;
        }
    }

    public PipelineNode getOwnerNode() {
        return ownerNode;
    }

    // Adds the id's hash, 31 times the name's hash, and 31 times the mapping checksum when a
    // mapping exists.
    public long getChecksum() {
        long checkSum = id.hashCode()+ 31 * AwbUtil.hashCode(givenName);
        if(mapping != null )
            checkSum +=  31 * mapping.getCheckSum();
        return checkSum;
    }

    public abstract boolean shouldExclude();

    public abstract Entity getEntityForSource(Entity parentEntity,PipelineNode sourceToNodeLinked,boolean isAdditive);

    public abstract Entity getInputEntityForSink(Entity parentEntity,PipelineNode sinkToNodeLinked);

    public abstract Entity getOutputEntityForSink(Entity parentEntity,PipelineNode sinkToNodeLinked);

    // Subclass hook, run as the last step of the public resolveReferences once the shared fields
    // are set.
    protected abstract void resolveReferences(Validator validator,JobContext jobContext);

    // Must run before getOutputName or isEntityRenamed, because it sets ownerNode and the resolved
    // names and references.
    public void resolveReferences(Validator validator, PipelineNode currentNode, JobContext jobContext) {
        ownerNode = currentNode;
        validator.checkNotNullAndNotEmpty(id, ID_KEY);
        // The name is required only for Column, so a Derivation may have none.
        if(this instanceof Column) {// only for column
            validator.checkNotNullAndNotEmpty(givenName, NAME_KEY);
        }

        // With no mapping, the entity starts on its own node under its own name.
        if(mapping == null) {
            fromNodeId = ownerNode.getId();
            inputName = givenName;
        }else if (Strings.isNullOrEmpty(mapping.linkedEntityId) && !Strings.isNullOrEmpty(mapping.linkedPortId)) {
            inputName = givenName;
            if(ownerNode instanceof SourceVertex && Mapping.REFERENCE_TYPE.PORT.equals(mapping.linkType)) {// for source node
                fromNodeId = ownerNode.getId();
                linkedPort = ownerNode.getPort(mapping.linkedPortId);
                validator.checkNotNull(linkedPort, Mapping.REFERENCE_PORT_ID_KEY);
            } else {
                // The condition is false, so an unmapped-entity message is always recorded, with
                // Severity.NONE.
                validator.checkState(false,getGivenName(), ERROR_UNMAPPED_ENTITY + " : " + getGivenName() + " in " + getOwnerNode().getName(),Severity.NONE);
            }
        } else {
            // This branch is reached when an entity id is present, and also when both ids are
            // empty. It dispatches on the link type, and a type not listed below sets nothing
            // here.
            validator.checkNotNull(mapping.linkType, Mapping.REFERENCE_TYPE_KEY);
            if(Mapping.REFERENCE_TYPE.PORT.equals(mapping.linkType)) {
                Dag<PipelineNode> dag = jobContext.getPipelineNodeDag();
                resolveInputElement(validator, dag);
            } else if(Mapping.REFERENCE_TYPE.INPUT.equals(mapping.linkType)) {
                resolveOutputElement(validator);
            } else if(Mapping.REFERENCE_TYPE.DERIVATION.equals(mapping.linkType)) {
                resolveDerivedElement(validator);
            } else if(Mapping.REFERENCE_TYPE.PROPERTY.equals(mapping.linkType)) {
                resolvePropertyElement(validator);
            } else if(Mapping.REFERENCE_TYPE.NODE_OUTPUT.equals(mapping.linkType)) {
                resolveSystemGeneratedElement(validator);
            }
        }

        resolveReferences(validator,jobContext);
    }

    // NODE_OUTPUT entities are produced by their own node, so they refer to themselves.
    private void resolveSystemGeneratedElement(Validator validator) {
        this.fromNodeId = ownerNode.getId();
        this.inputName = this.givenName;
        this.referencedEntity = this;
    }

    // A case-insensitive comparison; both names must be set, or inputName must at least be
    // non-null.
    public boolean isNameUnchanged() {
        return inputName.equalsIgnoreCase(outputName);
    }

    // Throws NullPointerException with "Entity unmapped" when nothing is referenced. Otherwise it
    // compares names ignoring case, so "Amount" against "amount" does not count as a rename.
    public boolean isEntityRenamed() {
        Preconditions.checkNotNull(referencedEntity, "Entity unmapped");
        return !referencedEntity.getGivenName().equalsIgnoreCase(this.givenName);
    }

    // Any two entities with the same id are equal, even across subclasses.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Entity)) return false;

        Entity column = (Entity) o;

        return this.id.equals(column.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    // Per-entity settings read from JSON; for now this holds only the exclusion flag, which
    // defaults to false.
    public static class Properties {
        private static final String EXCLUDE_KEY = "is_excluded";

        @JsonProperty(EXCLUDE_KEY)
        protected boolean exclude = false;

        public void setExclude(boolean exclude) {
            this.exclude = exclude;
        }

        public boolean shouldExclude() {
            return exclude;
        }

        public void resolveReferences(Validator validator) {}
    }

    public static class Mapping {
        private static final String REFERENCE_TYPE_KEY="reference_type";
        private static final String REFERENCE_ENTITY_ID_KEY="reference_id";
        private static final String REFERENCE_PORT_ID_KEY ="reference_port_id";
        private static final String REFERENCE_POSITION_INDEX_KEY ="reference_index";

        /**
         * isDerivation is true for DERIVATION and PROPERTY, the two kinds resolved within the
         * owning node.
         */
        public enum REFERENCE_TYPE {
            PORT, DERIVATION, INPUT, PROPERTY, NODE_OUTPUT;

            public boolean isDerivation() {
                return this.equals(DERIVATION) || this.equals(PROPERTY);
            }
        }


        @JsonProperty(REFERENCE_TYPE_KEY)
        private REFERENCE_TYPE linkType;

        @JsonProperty(REFERENCE_ENTITY_ID_KEY)
        private String linkedEntityId;

        @Nullable
        @JsonProperty(REFERENCE_PORT_ID_KEY)
        private String linkedPortId;

        /**
         * An int with no JSON value stays 0.
         */
        @JsonProperty(REFERENCE_POSITION_INDEX_KEY)
        private int referencePositionIndex;

        Mapping() {}

        /**
         * Copies the entity id, the port id and the position index.
         */
        Mapping(Mapping that) {
            this.linkedEntityId = that.linkedEntityId;
            this.referencePositionIndex = that.referencePositionIndex;
            this.linkedPortId = that.linkedPortId;
        }

        public REFERENCE_TYPE getLinkType() {
            return linkType;
        }

        public void setLinkType(REFERENCE_TYPE linkType) {
            this.linkType = linkType;
        }

        public String getLinkedEntityId() {
            return linkedEntityId;
        }

        public void setLinkedEntityId(String linkedEntityId) {
            this.linkedEntityId = linkedEntityId;
        }

        @Nullable
        public String getLinkedPortId() {
            return linkedPortId;
        }

        public void setLinkedPortId(@Nullable String linkedPortId) {
            this.linkedPortId = linkedPortId;
        }

        public int getReferencePositionIndex() {
            return referencePositionIndex;
        }

        public void setReferencePositionIndex(int referencePositionIndex) {
            this.referencePositionIndex = referencePositionIndex;
        }

        /**
         * The port id is not part of this checksum.
         */
        public long getCheckSum(){
            return AwbUtil.hashcodeForEnums(linkType)+
                    31 * AwbUtil.hashCode(linkedEntityId)+
                    31 * referencePositionIndex;
        }
    }

    // A failed port check is recorded by the validator and resolution stops there. The name is
    // resolved from the parent's view, meaning
    // getOutputName(ownerNode) of the parent entity.
    private  void resolveInputElement(Validator validator, Dag<PipelineNode> dag) {
        linkedPort = ownerNode.getPort(mapping.linkedPortId);
        validator.checkNotNull(linkedPort, Mapping.REFERENCE_PORT_ID_KEY);
        if (linkedPort == null) return;
        // The parent node is the one at the other end of the linked port.
        fromNodeId = linkedPort.getLinkedNodeId();
        PipelineNode parent = dag.getNode(fromNodeId);
        // If the DAG has no such node, resolution stops without recording an error.
        if (parent == null) return;
        referencedEntity = parent.getEntityById(this.mapping.linkedEntityId);
        validator.checkState(referencedEntity != null, String.format("Reference of field '%s' not found in parent node '%s'!", this.givenName, parent.getName()));
        if (referencedEntity == null) return;
        inputName = referencedEntity.getOutputName(ownerNode);
    }

    // INPUT mappings point at another entity of the same node, typically an output column pointing
    // at an input column. The input name is taken from that entity as seen from this node.
    private  void resolveOutputElement(Validator validator) {
        fromNodeId = ownerNode.getId();
        referencedEntity = ownerNode.getEntityById(mapping.linkedEntityId);
        validator.checkState(referencedEntity != null, String.format("Reference of field '%s' not found in node inputs!", givenName));
        if (referencedEntity == null) return;
        inputName = referencedEntity.getOutputName(ownerNode);
    }

    // A derivation keeps its own name and refers to an entity of the same node.
    private void resolveDerivedElement(Validator validator) {
        fromNodeId = ownerNode.getId();
        inputName = givenName;
        referencedEntity = ownerNode.getEntityById(mapping.linkedEntityId);
        validator.checkState(referencedEntity != null, String.format("Reference of field '%s' not found in node '%s'!", givenName, ownerNode.getName()));
    }

    // The lookup goes through the node's property entities rather than its regular entities, and a
    // node that returns null there always records the not-found check.
    private void resolvePropertyElement(Validator validator) {
        fromNodeId = ownerNode.getId();
        inputName = givenName;
        referencedEntity = ownerNode.getPropertyEntityById(mapping.linkedEntityId);
        validator.checkState(referencedEntity != null, String.format("Reference of field '%s' not found in node '%s'!", givenName, ownerNode.getName()));
    }
}
