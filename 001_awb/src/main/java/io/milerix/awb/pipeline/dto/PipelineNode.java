/*
 * Defines the abstract base for every pipeline graph node, read from JSON with the "type" property
 * choosing the concrete subclass. resolveReferences(JobContext) is the main entry point. It
 * validates id and name, resolves ports, entities and derivations into the shared Errors object,
 * and orders derivations so producers run before consumers. It then gives every input, temp and
 * output column a generated name, runs the subclass hook and records checkpoint properties. A
 * later pass through setEntitiesUsedFromParent walks from a node back to its parents and fills the
 * used-entity sets, pushing usage into each parent's outputEntitiesUsed. Entity lookups rely on id
 * and name maps that the setters fill; these maps must stay in step with the entity lists.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.dag.impl.DagImpl;
import io.milerix.awb.dag.impl.exceptions.CycleDetectedException;
import io.milerix.awb.pipeline.dto.pivot.PivotNode;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Errors;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.pipeline.SourceVertex;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.awb.utils.checkpoint.CheckPointHandler;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.pipeline_properties.nodes.NodeProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Jackson reads the "type" property to pick a subclass from the table below; visible=true also
 * hands that value to the subclass as an ordinary property, so the type key stays readable after
 * deserialization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = PipelineNode.TYPE_KEY, visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "SOURCE_TABLE", value = SourceNode.class),
        @JsonSubTypes.Type(name = "TARGET", value = TargetNode.class),
        @JsonSubTypes.Type(name = "JOIN", value = JoinNode.class),
        @JsonSubTypes.Type(name = "UNION", value = UnionNode.class),
        @JsonSubTypes.Type(name = "FILTER", value = FilterNode.class),
        @JsonSubTypes.Type(name = "AGGREGATE", value = AggregateNode.class),
        @JsonSubTypes.Type(name = "SPLIT", value = UnnestNode.class),
        @JsonSubTypes.Type(name = "DERIVE", value = DeriveNode.class),
        @JsonSubTypes.Type(name = "DISTINCT", value = DistinctNode.class),
        @JsonSubTypes.Type(name = "CLEANSE", value = CleanseNode.class),
        @JsonSubTypes.Type(name = "IN_NOTIN", value = InNotInNode.class),
        @JsonSubTypes.Type(name = "FUZZY_MATCH", value = FuzzyMatchingNode.class),
        @JsonSubTypes.Type(name = "EXISTS_NOTEXISTS", value = ExistsNode.class),
        @JsonSubTypes.Type(name = "CUSTOM_TRANSFORMATION", value = CustomTransformationNode.class),
        @JsonSubTypes.Type(name = "CUSTOM_SOURCE", value = CustomSourceNode.class),
        @JsonSubTypes.Type(name = "CUSTOM_TARGET", value = CustomTargetNode.class),
        @JsonSubTypes.Type(name = "UNPIVOT", value = UnpivotNode.class),
        @JsonSubTypes.Type(name = "ANALYTICS_LOGISTIC_REGRESSION", value = AnalyticsLogisticRegressionNode.class),
        @JsonSubTypes.Type(name = "ANALYTICS_DECISION_TREE", value = AnalyticsDecisionTreeNode.class),
        @JsonSubTypes.Type(name = "ANALYTICS_RANDOM_FOREST_CLASSIFICATION", value = AnalyticsRandomForestClassificationNode.class),
        @JsonSubTypes.Type(name = "ANALYTICS_K_MEANS_CLUSTERING", value = AnalyticsKMeansClusteringNode.class),
        @JsonSubTypes.Type(name = "ANALYTICS_MODEL_IMPORT", value = AnalyticsModelImportNode.class),
        @JsonSubTypes.Type(name = "ANALYTICS_MODEL_EXPORT", value = AnalyticsModelExportNode.class),
        @JsonSubTypes.Type(name = "MAPRDB_KEYSTORE_TARGET", value = MapRDBKeyStoreTarget.class),
        @JsonSubTypes.Type(name = "PIVOT", value = PivotNode.class),
        @JsonSubTypes.Type(name = "LOOKUP", value = LookupNode.class),
        @JsonSubTypes.Type(name = "SNOWFLAKE_TARGET", value = SnowFlakeTargetNode.class),
        @JsonSubTypes.Type(name = "COSMOS_DB_TARGET", value = CosmosdbTargetNode.class),
        @JsonSubTypes.Type(name = "AZURE_SQL_DATAWAREHOUSE_TABLE", value = AzureDWNode.class),
        @JsonSubTypes.Type(name = "REDSHIFT_TARGET", value = RedshiftTargetNode.class),
})
public abstract class PipelineNode implements Vertex {

    public enum Mode {
        SIMPLE,
        ADVANCED,
    }

    // These keys serve as JSON property names and as the field labels given to the Validator, so
    // error paths match the JSON layout.
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    protected static final String TYPE_KEY = "type";
    private static final String INPUT_PORTS_KEY = "input_ports";
    private static final String INPUT_ENTITIES_KEY = "input_entities";
    private static final String OUTPUT_ENTITIES_KEY = "output_entities";
    private static final String TEMP_ENTITIES_KEY = "temporary_entities";
    private static final String DERIVATION_ENTITIES_KEY = "derivations";
    private static final String POST_CONFIGURATION_OPTION_KEY = "post_configurations";
    protected static final String ERROR_NO_ENTITY_SELECTED
            = "Please select at least one entity(column)!";
    protected static final String ERROR_ENTITY_EXCLUDED =
            "Excluded entity(column) used!";
    protected static final String ERROR_DISTINCT_ENTITY_EXCLUDED =
            "Distinct entity(column) is excluded, may result in non-unique rows downstream!";
    // Used by setVoidEntityWarning; the other messages are left for subclasses to report.
    protected static final String ERROR_VOID_ENTITIES_CASTED = "Entity(column) casted to string.";

    @JsonProperty(ID_KEY)
    protected String id;

    @JsonProperty(NAME_KEY)
    protected String name;

    @JsonProperty(INPUT_ENTITIES_KEY)
    protected List<Entity> inputEntities;

    @JsonProperty(OUTPUT_ENTITIES_KEY)
    protected List<Entity> outputEntities;

    @JsonProperty(TEMP_ENTITIES_KEY)
    protected List<Entity> tempEntities;

    @JsonProperty(DERIVATION_ENTITIES_KEY)
    protected List<Derivation> derivations;

    // Read from a JSON object keyed by port id; a port's own id is only copied from its key during
    // resolveReferences.
    @JsonProperty(INPUT_PORTS_KEY)
    private Map<String, Port> idToInputPortMap;

    // When absent, resolveReferences replaces it with an empty PostProcessingConfig before
    // resolving it.
    @JsonProperty(POST_CONFIGURATION_OPTION_KEY)
    private PostProcessingConfig postProcessingConfigs;

    // Holds input, output, temp and derivation entities together by id, filled only through the
    // set and append methods; getEntityById and getDerivationByEntity read it.
    @JsonIgnore
    protected Map<String, Entity> idToEntityMap;

    // The three name maps are keyed by each entity's given name exactly as returned, while every
    // by-name getter lower-cases the requested name, so a lookup only hits a key stored in lower
    // case.
    @JsonIgnore
    private Map<String, Entity> nameToInputEntityMap;

    @JsonIgnore
    private Map<String, Entity> nameToOutputEntityMap;

    @JsonIgnore
    private Map<String, Entity> nameToTempEntityMap;

    // Maps each field produced by a TEMPORARY derivation to that derivation; setDependentDerives
    // and usage propagation both rely on it.
    @JsonIgnore
    protected Map<Entity, Derivation> tempDeriveMap;

    @JsonIgnore
    private Map<Entity, Derivation> outputDeriveMap;

    // Filled at the end of a successful resolveReferences with the lower-cased given name of each
    // referenced input, pointing to the output entity that passes it through; when two outputs
    // reference the same name, the later one wins.
    @JsonIgnore
    //input entities used in output entities
    private Map<String, Entity> inputEntityNametoOutputEntity;

    /**
     * Errors from validating and resolving references in pipeline.
     */
    @JsonIgnore
    protected Errors errors = new Errors();

    /*
     * Input entities used in node
     * */
    @JsonIgnore
    protected Set<Entity> inputEntitiesUsed = Sets.newLinkedHashSet();

    /*
     * Output entities used in downstream nodes
     * */
    @JsonIgnore
    protected Set<Entity> outputEntitiesUsed = Sets.newLinkedHashSet();

    /*
     * Temp entities used in node
     * */
    @JsonIgnore
    protected Set<Entity> tempEntitiesUsed = Sets.newLinkedHashSet();

    /*
     * Whether any derivation of this node uses analytics functions
     * */
    @JsonIgnore
    private boolean usesAnalyticsFunctions;

    /**
     * Provides common resolution logic for all pipeline components.
     */
    public PipelineNode() {
        // Input and output lists are not created here; they come from JSON or the setters, so the
        // append and reset methods need one of those to have run first.
        idToEntityMap = Maps.newHashMap();
        idToInputPortMap = Maps.newHashMapWithExpectedSize(2);
        nameToInputEntityMap = Maps.newHashMap();
        nameToOutputEntityMap = Maps.newHashMap();
        nameToTempEntityMap = Maps.newHashMap();
        inputEntityNametoOutputEntity = Maps.newHashMap();
        tempDeriveMap = Maps.newHashMap();
        outputDeriveMap = Maps.newHashMap();
        tempEntities = Lists.newArrayList();
        derivations = Lists.newArrayList();
    }

    /**
     * Each pipeline component may have additional rules associated with their fields. This method is implemented by
     * concrete classes to validate against those rules.
     *
     * @param validator Runs the actual validation on fields
     */
    protected abstract void resolveReferences(Validator validator, JobContext context);

    /**
     * Validates mandatory fields and resolves ordinal references in pipeline component.
     *
     * @param context Job context
     */
    public void resolveReferences(JobContext context) {
        // A new Validator wraps the same errors instance on each call, and the analytics flag is
        // reset so a repeated resolution recomputes it rather than keeping an old true.
        Validator validator = new Validator(errors);
        usesAnalyticsFunctions = false;
        validator.checkNotNullAndNotEmpty(id, ID_KEY);
        validator.checkNotNullAndNotEmpty(name, NAME_KEY);

        // Port resolution runs between checkingField and fieldChecked for the input_ports key, and
        // each port receives its map key as id before it resolves against this node.
        validator.checkingField(INPUT_PORTS_KEY);
        idToInputPortMap.forEach((portId, port) -> {
            port.setId(portId);
            port.resolveReferences(validator, this, context);
        });
        validator.fieldChecked();

        // Missing optional arrays become empty lists so the streams and loops below, and
        // getChecksum, never see null.
        if (derivations == null)
            derivations = Lists.newArrayListWithCapacity(0);
        if (tempEntities == null)
            tempEntities = Lists.newArrayListWithCapacity(0);
        // Input and output lists go through checkList while temp entities and derivations go
        // through checkOptionalList, so only the latter two may be absent.
        validator.checkList(inputEntities, INPUT_ENTITIES_KEY, c -> c.resolveReferences(validator, this, context));
        validator.checkOptionalList(tempEntities, TEMP_ENTITIES_KEY, c -> c.resolveReferences(validator, this, context));
        validator.checkList(outputEntities, OUTPUT_ENTITIES_KEY, c -> c.resolveReferences(validator, this, context));
        // The derivation block only runs when checkOptionalList returns true; inside the lambda
        // each derivation ORs its analytics flag into the node-wide flag.
        if (validator.checkOptionalList(derivations, DERIVATION_ENTITIES_KEY, c -> {
            c.resolveReferences(validator, this, context);
            usesAnalyticsFunctions = usesAnalyticsFunctions || c.isUsesAnalyticsFunctions();
        })) {

            derivations.forEach(derive -> {
                // Derived fields are cast to Entity and registered by output type; a derivation
                // whose output type is neither TEMPORARY nor OUTPUT is entered in neither map.
                if (derive.getDerivationOutputType().equals(Derivation.DERIVATION_OUTPUT_TYPE.TEMPORARY))
                    derive.getDerivedFields().forEach(nc -> tempDeriveMap.put((Entity) nc, derive));
                else if (derive.getDerivationOutputType().equals(Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT))
                    derive.getDerivedFields().forEach(nc -> outputDeriveMap.put((Entity) nc, derive));
            });
            // Afterwards derivations holds the same items in dependency order.
            setDependentDerives(validator);
        }

        // With a HIGH-severity error the rest is skipped: no pass-through map, generated names,
        // subclass resolution or checkpoint. Later steps dereference referenced entities that may
        // be unresolved in that case.
        if (errors.getSeverity() == Severity.HIGH)
            return;
        outputEntities.stream().filter(e -> e.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.INPUT))
                .forEach(output -> inputEntityNametoOutputEntity.put(output.getReferencedEntity().getGivenName().toLowerCase(), output));

        // Order matters here: post-processing is defaulted and resolved, names are assigned, then
        // the subclass hook runs and can already see the generated names, and the checkpoint is
        // set last.
        if (getPostProcessingConfigs() == null)
            setPostProcessingConfigs(new PostProcessingConfig());
        getPostProcessingConfigs().resolveReferences(validator, this);
        setEntityIONames(context);
        resolveReferences(validator, context);
        setCheckPoint(context);
    }


    // Assigns each entity the column name it is read under (input name) and the name it leaves
    // under (output name). For example, an input referencing a parent column whose output name
    // here is c3 gets input and output name c3; if the self-join check is set, its output becomes
    // a fresh name such as c7.
    private void setEntityIONames(JobContext context) {
        AtomicBoolean hasMultipleColumnReferencesFromSameAncestor = checkSelfJoinConstraint(context);
        for (Entity c : this.inputEntities) {
            String uniqueName;
            // An input with no referenced entity gets a fresh counter-based name; a referenced one
            // reuses the referenced entity's output name as seen from this node.
            if (c.getReferencedEntity() == null) {
                uniqueName = generateNewUniqueName(context);
            } else {
                uniqueName = getParentUniqueName(context, c);
            }
            // Source vertices keep their own input name, only escaped, but the unique name
            // computed above still becomes their output name.
            if (this instanceof SourceVertex) {
                c.setInputName(AwbUtil.escapeSqlIdentifier(c.getInputName()));
            } else
                c.setInputName(uniqueName);
            //if more than one entities are referencing the same ancestor, it could lead to name ambiguity during code generation, so read into a new column with unique-id
            if (c.getReferencedEntity() != null && hasMultipleColumnReferencesFromSameAncestor.get())
                uniqueName = generateNewUniqueName(context);
            c.setOutputName(uniqueName);
        }

        // A temp entity is produced and consumed inside this node, so one fresh name serves as
        // both input and output name.
        for (Entity c : this.tempEntities) {
            String uniqueName = generateNewUniqueName(context);
            c.setInputName(uniqueName);
            c.setOutputName(uniqueName);
        }

        for (Entity c : this.outputEntities) {
            String uniqueName;
            // Only outputs that pass an input through reuse that input's name; derived outputs and
            // unreferenced outputs get a fresh name.
            if (c.getReferencedEntity() != null && c.getReferenceType() == Entity.Mapping.REFERENCE_TYPE.INPUT) // If a column is referenced
                uniqueName = getParentUniqueName(context, c);
            else
                uniqueName = generateNewUniqueName(context);
            c.setInputName(uniqueName);
            // Sinks and load targets write under the escaped given name instead of a generated cN,
            // so the written column carries the user's name.
            if (this instanceof SinkVertex || this instanceof LoadTarget)
                uniqueName = AwbUtil.escapeSqlIdentifier(c.getGivenName());
            c.setOutputName(uniqueName);
        }
    }

    // Inner abstract type whose only member is the derivation setter that subclasses implement.
    public abstract class Properties {
        public abstract void setDerivations(List<Derivation> derivations);
    }


    /**
     * Checks if this node will result in a self join.
     */
    private AtomicBoolean checkSelfJoinConstraint(JobContext context) {
        List<PipelineNode> parents = context.getPipelineNodeDag().getIncomingNodes(this);
        AtomicBoolean hasMultipleColumnReferencesFromSameAncestor = new AtomicBoolean();
        if (parents.size() > 1) {
            Set<String> parentOutputNames = Sets.newHashSet();
            hasMultipleColumnReferencesFromSameAncestor.set(this.getInputEntities().stream().anyMatch(i -> i.getReferencedEntity() != null &&
                    // add unique reference names
                    !parentOutputNames.add(i.getReferencedEntity().getOutputName((this)))));

            if (!hasMultipleColumnReferencesFromSameAncestor.get())
                context.getPipelineNodeDag().visitAncestors(this, (parent, child) -> {
                    // The callback returns false once a clash has been found, both at entry and
                    // after the check.
                    if (hasMultipleColumnReferencesFromSameAncestor.get())
                        return false;

                    hasMultipleColumnReferencesFromSameAncestor.set(parent.getInputEntities().stream()
                            .filter(Entity::shouldExclude) // if it also isn't used by the child
                            .anyMatch(i -> !parentOutputNames.add(i.getOutputName(child))) || // add unique reference names
                            parent.getOutputEntities().stream()
                                    .filter(i -> !this.getInputEntities().contains(i)) // get parent output entities that are not used by this node
                                    .anyMatch(i -> !parentOutputNames.add(i.getOutputName(child))));// add unique reference names
                    return !hasMultipleColumnReferencesFromSameAncestor.get();
                });
        } else
            hasMultipleColumnReferencesFromSameAncestor.set(false);

        return hasMultipleColumnReferencesFromSameAncestor;
    }

    /**
     * Create a new unique entity name using the context
     */
    private String generateNewUniqueName(JobContext context) {
        // The name is "c" plus the count from JobContext, e.g. 12 gives "c12"; names are unique
        // only as long as the context hands out distinct counts.
        return "c" + context.getUniqueColumnCount();
    }


    private String getParentUniqueName(JobContext context, Entity e) {
        // Fails with a NullPointerException naming the entity and node when no referenced entity
        // is set.
        Preconditions.checkNotNull(e.referencedEntity, "Parent entity for %s in %s not set!",
                e.getGivenName(), this.getName());
        String uniqueName;
        {
            uniqueName = e.referencedEntity.getOutputName(this);
        }
        return uniqueName;
    }

    /**
     * Computes the order in which derivations should be executed on the derived entities.
     */
    private void setDependentDerives(Validator validator) {
        Dag<Derivation> dependentDerives = new DagImpl<>();
        derivations.forEach(derive -> {
            List<Entity> dependencies = (List<Entity>) derive.getExpressionEntities().stream()
                    .filter(tempDeriveMap::containsKey).collect(Collectors.toList());
            // A derivation without temp dependencies is added alone unless an earlier edge already
            // inserted it.
            if (dependencies.isEmpty() && !dependentDerives.nodeExists(derive))
                dependentDerives.addDisconnectedNode(derive);
            else
                dependencies.forEach(i -> {
                    try {
                        dependentDerives.addEdge(tempDeriveMap.get(i), derive);
                    } catch (CycleDetectedException e) {
                        validator.checkState(false, String.format("Invalid reference: %s. Please check for cyclic dependencies in the expression!", i.getGivenName()));
                    }
                });
        });
        derivations = dependentDerives.getTopoSortedNodes();
    }

    // When the flag is set and usage has not been computed (empty set), every input is returned
    // instead of none.
    public Stream<Entity> getInputEntitiesUsed(boolean returnNonEmpty) {
        if (returnNonEmpty && inputEntitiesUsed.size() == 0)
            return inputEntities.stream();
        return inputEntitiesUsed.stream();
    }

    // The same fallback as for inputs, except excluded outputs are filtered out.
    public Stream<Entity> getOutputEntitiesUsed(boolean returnNonEmpty) {
        if (returnNonEmpty && outputEntitiesUsed.size() == 0)
            return outputEntities.stream().filter(i -> !i.shouldExclude());
        return outputEntitiesUsed.stream();
    }


    public Entity getOutputEntityByInputEntityName(String name) {
        // Empty until resolveReferences gets past its severity check; a null name throws.
        return inputEntityNametoOutputEntity.get(name.toLowerCase());
    }

    // Marks entities as used in this order: post-processing columns, the subclass hook for its
    // parents, propagation of each used output into its parent, then the inputs that used
    // pass-through outputs reference. Because propagation writes into parent.outputEntitiesUsed, a
    // parent's own call sees these additions only if it runs after this one.
    @JsonIgnore
    public void setEntitiesUsedFromParent(Dag<PipelineNode> dag) {
        List<PipelineNode> parents = dag.getIncomingNodes(this);
        addConfigurationEntitiesUsed();
        setEntitiesUsedFromParent(parents);
        parents.forEach(parent -> setOutputEntitiesUsedFromParent(parent, outputEntitiesUsed));
        outputEntitiesUsed.stream().filter(i -> i.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.INPUT))
                .forEach(o -> {
                    inputEntitiesUsed.add(o.getReferencedEntity());
                });
    }

    @JsonIgnore
    protected abstract void setEntitiesUsedFromParent(List<PipelineNode> parents);

    @JsonIgnore
    protected void setOutputEntitiesUsedFromParent(PipelineNode parent, Set<Entity> forEntities) {
        forEntities.stream()
                .filter(entity -> entity.getMapping().getLinkType().equals(Entity.Mapping.REFERENCE_TYPE.INPUT) &&
                        parent.getId().equals(entity.getReferencedEntity().getFromNodeId()))
                .forEach(e -> {
                    Preconditions.checkNotNull(e.getReferencedEntity().getReferencedEntity());
                    parent.outputEntitiesUsed.add(e.getReferencedEntity().getReferencedEntity());
                });
        forEntities.stream()
                .filter(entity -> entity.getMapping().getLinkType().equals(Entity.Mapping.REFERENCE_TYPE.DERIVATION))
                .forEach(e -> {
                    setEntitiesUsedFromParent(parent, outputDeriveMap.get(e).getExpressionEntities());
                });

    }

    @JsonIgnore
    protected void setEntitiesUsedFromParent(PipelineNode parent, Set<Entity> forEntities) {
        int i = 0;
        forEntities.stream()
                .filter(entity -> entity.getMapping().getLinkType().equals(Entity.Mapping.REFERENCE_TYPE.PORT) &&
                        parent.getId().equals(entity.getFromNodeId()))
                .forEach(e -> {
                    Preconditions.checkNotNull(e.getReferencedEntity());
                    parent.outputEntitiesUsed.add(parent.getEntityById(e.getMapping().getLinkedEntityId()));
                    inputEntitiesUsed.add(e);
                });
        forEntities.stream()
                .filter(entity -> entity.getMapping().getLinkType().equals(Entity.Mapping.REFERENCE_TYPE.DERIVATION) &&
                        this.getId().equals(entity.getFromNodeId()))
                .forEach(e -> {
                    if (tempEntitiesUsed.add(e))
                        setEntitiesUsedFromParent(parent, tempDeriveMap.get(e).getExpressionEntities());
                });
    }

    @JsonIgnore
    protected void addConfigurationEntitiesUsed() {
        if (getPostProcessingConfigs() != null) {
            List<Entity> distributionEntities = getPostProcessingConfigs().getDistributionEntities();
            if (distributionEntities.size() > 0) {
                outputEntitiesUsed.addAll(distributionEntities);
                List<Entity> sortEntities = getPostProcessingConfigs().getSortEntities();
                if (sortEntities.size() > 0)
                    outputEntitiesUsed.addAll(sortEntities);
            }
        }
    }

    @JsonIgnore
    public void setIncludedOutputEntitiesAsUsed() {
        getOutputEntities().stream().filter(i -> !i.shouldExclude()).forEach(outputEntitiesUsed::add);
    }


    @JsonIgnore
    public void setEntitiesAsUsed() {
        outputEntitiesUsed.addAll(getOutputEntities());
        tempEntitiesUsed.addAll(getTempEntities());
        inputEntitiesUsed.addAll(outputEntitiesUsed.stream()
                .filter(i -> i.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.INPUT))
                .map(o -> o.getReferencedEntity()).collect(Collectors.toList()));
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Entity> getInputEntities() {
        return inputEntities;
    }

    public List<Entity> getOutputEntities() {
        return outputEntities;
    }

    public List<Entity> getTempEntities() {
        return tempEntities;
    }

    public List<Derivation> getDerivations() {
        return derivations;
    }

    // The maps are added to, not replaced; an id or given name already present makes
    // addEntityToMap throw, so re-setting requires clearing the maps first.
    public void setInputEntities(List<Entity> entities) {
        inputEntities = entities;
        for (Entity entity : entities) {
            addEntityToMap(idToEntityMap, entity.getId(), entity);
            addEntityToMap(nameToInputEntityMap, entity.getGivenName(), entity);
        }
    }

    // The current list must already exist and accept addAll; new entities are registered like
    // those from setInputEntities.
    public void appendInputEntities(List<Entity> entities) {
        inputEntities.addAll(entities);
        for (Entity entity : entities) {
            addEntityToMap(idToEntityMap, entity.getId(), entity);
            addEntityToMap(nameToInputEntityMap, entity.getGivenName(), entity);
        }
    }

    public void appendOutputEntities(List<Entity> entities) {
        outputEntities.addAll(entities);
        for (Entity entity : entities) {
            addEntityToMap(idToEntityMap, entity.getId(), entity);
            addEntityToMap(nameToOutputEntityMap, entity.getGivenName(), entity);
        }
    }

    public void addInputPort(String id, Port port) {
        idToInputPortMap.put(id, port);
    }

    public void setOutputEntities(List<Entity> entities) {
        outputEntities = entities;
        for (Entity entity : entities) {
            addEntityToMap(idToEntityMap, entity.getId(), entity);
            addEntityToMap(nameToOutputEntityMap, entity.getGivenName(), entity);
        }
    }

    // Replaces the list without touching any map, so it only suits reorderings of entities whose
    // keys are already registered.
    public void setOrderedOutputEntities(List<Entity> entities) {
        outputEntities = entities;
    }

    public void setTempEntities(List<Entity> entities) {
        tempEntities = entities;
        for (Entity entity : entities) {
            addEntityToMap(idToEntityMap, entity.getId(), entity);
            addEntityToMap(nameToTempEntityMap, entity.getGivenName(), entity);
        }
    }

    // Derivations are registered by id only; getDerivationByEntity depends on this to find a
    // derivation from an entity's linked id.
    public void setDerivations(List<Derivation> entities) {
        derivations = entities;
        for (Entity entity : entities) {
            addEntityToMap(idToEntityMap, entity.getId(), entity);
        }
    }


    protected void addEntityToMap(Map<String, Entity> map, String key, Entity value) {
        // put returns the previous value, so a non-null result means a duplicate key and raises
        // IllegalStateException naming the node and key; the new value has already replaced the
        // old one by then.
        Preconditions.checkState(map.put(key, value) == null, "Duplicate entity(column)" +
                " in %s for key %s!", name, key);
    }

    // The whole id map is cleared, input, temp and derivation ids included, while the output list
    // and the input and temp name maps stay as they are.
    public void resetOutputEntities() {
        outputEntitiesUsed.clear();
        inputEntitiesUsed.clear();
        idToEntityMap.clear();
        nameToOutputEntityMap.clear();
    }

    // Lists are cleared in place, so they must be mutable; temp entities and their name map are
    // left as they are.
    public void resetEntities() {
        outputEntities.clear();
        inputEntities.clear();
        idToEntityMap.clear();
        nameToOutputEntityMap.clear();
        nameToInputEntityMap.clear();
    }

    public void resetInputEntities() {
        inputEntities.clear();
        idToEntityMap.clear();
    }

    public void removeFromIdToEntityMap(String key) {
        if (idToEntityMap.containsKey(key))
            idToEntityMap.remove(key);
    }

    // Removes every output whose given name matches ignoring case, but leaves the id and name maps
    // pointing at the removed entities.
    public void removeOutputEntityByName(String key) {
        List<Entity> outputEntityList = outputEntities.stream().filter(e -> e.getGivenName().equalsIgnoreCase(key)).collect(Collectors.toList());
        outputEntities.removeAll(outputEntityList);
    }

    public Entity getEntityById(String id) {
        return idToEntityMap.get(id);
    }

    // These three lookups scan the list rather than the name maps, match ignoring case, return the
    // first id found and return null for a null list.
    public String getInputEntityIdFromName(String name) {
        if (inputEntities == null)
            return null;
        for (Entity c : inputEntities) {
            if (c.getGivenName().equalsIgnoreCase(name))
                return c.getId();
        }
        return null;
    }

    public String getOutputEntityIdFromName(String name) {
        if (outputEntities == null)
            return null;
        for (Entity c : outputEntities) {
            if (c.getGivenName().equalsIgnoreCase(name))
                return c.getId();
        }
        return null;
    }

    public String getTempEntityIdFromName(String name) {
        if (tempEntities == null)
            return null;
        for (Entity c : tempEntities) {
            if (c.getGivenName().equalsIgnoreCase(name))
                return c.getId();
        }
        return null;
    }

    /**
     * Resolves the reference of additional fields in the implementing class.
     *
     * @param entityId Entity ID of the field
     * @return Entity
     */
    protected abstract Entity getPropertyEntityById(String entityId);

    // An input entity wins over a temp entity of the same name.
    public Entity getInputOrTempEntityByName(String name) {
        Entity input = getInputEntityByName(name);
        return input != null ? input : getTempEntityByName(name);
    }

    // Given names are stored lower-case, so the lookup lower-cases the name it is asked for.
    public Entity getInputEntityByName(String name) {
        return nameToInputEntityMap.get(name.toLowerCase());
    }


    public Entity getOutputEntityByName(String name) {
        return nameToOutputEntityMap.get(name.toLowerCase());
    }


    public Entity getTempEntityByName(String name) {
        return nameToTempEntityMap.get(name.toLowerCase());
    }

    public Derivation getDerivationByEntity(Entity entity) {
        // Only DERIVATION-linked entities resolve; the linked id must map to a Derivation
        // registered through setDerivations, otherwise the cast fails.
        if (entity.getMapping().getLinkType().equals(Entity.Mapping.REFERENCE_TYPE.DERIVATION))
            return (Derivation) getEntityById(entity.getMapping().getLinkedEntityId());
        return null;
    }

    public List<Entity> getInputEntitiesByPortId(String portId) {
        // The match ignores case, and every input must have a non-null linked port id.
        return inputEntities.stream().filter(i -> i.getMapping().getLinkedPortId().equalsIgnoreCase(portId)).collect(Collectors.toList());

    }

    public List<Entity> getInputEntitiesUsedByPortId(boolean returnNonEmpty, String portId) {
        // Uses the same empty-set fallback as getInputEntitiesUsed, filtered to one port.
        if (returnNonEmpty && inputEntitiesUsed.size() == 0)
            return inputEntities.stream().filter(i -> i.getMapping().getLinkedPortId().equalsIgnoreCase(portId)).collect(Collectors.toList());

        return inputEntitiesUsed.stream().filter(i -> i.getMapping().getLinkedPortId().equalsIgnoreCase(portId)).collect(Collectors.toList());

    }

    public Errors getErrors() {
        return errors;
    }

    public void setVoidEntityWarning(int i) {
        // LOW severity does not stop resolution; index 3 yields the path "input_entities.3".
        errors.addError(Code.INCOMPLETE_INPUT, Severity.LOW, ERROR_VOID_ENTITIES_CASTED, "input_entities." + i);
    }

    public boolean portExists(String portId) {
        return idToInputPortMap.containsKey(portId);
    }

    public Map<String, Port> getInputPorts() {
        return idToInputPortMap;
    }

    public Port getPort(String portId) {
        return idToInputPortMap.get(portId);
    }

    // Returns the first port linked to the node id ignoring case, giving the id copied from its
    // map key during resolveReferences.
    public String getPortIDFromParentNodeID(String nodeId) {
        if (idToInputPortMap == null)
            return null;
        for (Map.Entry<String, Port> e : idToInputPortMap.entrySet()) {
            if (e.getValue().getLinkedNodeId().equalsIgnoreCase(nodeId))
                return e.getValue().getId();
        }
        return null;
    }

    public boolean isDeriveUsed(Derivation derive) {
        // A derivation counts as used when any of its derived fields is a used output or a used
        // temp.
        return derive.getDerivedFields().stream().anyMatch
                (field -> outputEntitiesUsed.contains(field) || tempEntitiesUsed.contains(field));
    }

    public PostProcessingConfig getPostProcessingConfigs() {
        return postProcessingConfigs;
    }

    public void setPostProcessingConfigs(PostProcessingConfig postProcessingConfigs) {
        this.postProcessingConfigs = postProcessingConfigs;
    }

    @Override
    public String toString() {
        return "PipelineNode{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    // Equality and hashing use only id, plus the exact runtime class here, so id must be non-null
    // and must not change while the node sits in a hashed collection such as the alias map.
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PipelineNode that = (PipelineNode) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    // Each list contributes a sum, so reordering entities does not change the result; for example
    // id hash h with a single input of checksum 2 and nothing else gives h + 31·(31·2) = h + 1922.
    // Input and output lists must be non-null, and long overflow wraps silently.
    public long getChecksum() {
        return this.id.hashCode() +
                31 * this.getInputEntities().stream().mapToLong(i -> 31 * i.getChecksum()).sum() +
                31 * this.getOutputEntities().stream().mapToLong(i -> 31 * i.getChecksum()).sum() +
                31 * this.getTempEntities().stream().mapToLong(i -> 31 * i.getChecksum()).sum() +
                31 * this.getDerivations().stream().mapToLong(i -> 31 * i.getChecksum()).sum() +
                31 * (this.getPostProcessingConfigs() != null ? this.getPostProcessingConfigs().getChecksum() : 0) +
                31 * idToInputPortMap.entrySet().stream().mapToLong(entry -> 31 * entry.getKey().hashCode() + 31 * entry.getValue().getLinkedNodeId().hashCode()).sum();
    }

    /*
     * Indicates if this component is a natural checkpoint.
     * */
    public abstract boolean isInteractiveCutPoint();

    public List<String> getListOfInputPorts() {
        // Returns a new list of the port ids, in the map's iteration order.
        return idToInputPortMap.keySet().stream().collect(Collectors.toList());
    }


    //Returns false when the input port configuration is INVALID
    protected boolean inputPortValidate() {
        // The base implementation accepts every port configuration.
        return true;
    }

    // When the given node has an input whose given name equals the name ignoring case, the name
    // gets an alias suffix. The alias comes from the map or, failing that, the input node's name:
    // "amount" with alias "orders" becomes "amount__orders". Otherwise the name is returned
    // unchanged. Only the arguments are used, not this node.
    public String getRenamedName(PipelineNode node, PipelineNode inputNode,
                                 String name, Map<PipelineNode, String> nodeToAliasMap) {
        String updatedName = name;
        if (node.getInputEntities() == null)
            return updatedName;
        for (Entity e : node.getInputEntities()) {
            if (e.getGivenName().equalsIgnoreCase(name)) {
                String alias = nodeToAliasMap.get(inputNode) == null ? inputNode.getName() : nodeToAliasMap.get(inputNode);
                updatedName = String.format("%s__%s", name, alias);
                return updatedName;
            }
        }
        return updatedName;
    }

    @JsonIgnore
    protected CheckPointHandler checkPointHandler;

    // Uses the audit context's properties stored under this node's id; without them, fresh
    // properties with checksum 0 and materialized false are used, and the handler is bound to this
    // node.
    private void setCheckPoint(JobContext jobContext) {
        if (checkPointHandler == null)
            checkPointHandler = new CheckPointHandler();
        // set checkpoint properties
        Map<String, NodeProperties> nodeCheckpointPropertiesMap = jobContext.getAuditControlContext().getCheckpointProperties();
        NodeProperties checkPointProperties = new NodeProperties();
        if (nodeCheckpointPropertiesMap != null && nodeCheckpointPropertiesMap.containsKey(this.getId())) {
            checkPointProperties = nodeCheckpointPropertiesMap.get(this.getId());
        } else {
            checkPointProperties.setCheckSum(0L);
            checkPointProperties.setMaterialized(false);
        }
        checkPointHandler.setCheckpointNode(this);
        checkPointHandler.setCheckpoint(checkPointProperties);

    }

    // Creates the handler on demand, so a call before resolveReferences returns whatever a fresh
    // handler holds rather than throwing.
    public NodeProperties getCheckpoint() {
        if (checkPointHandler == null)
            checkPointHandler = new CheckPointHandler();
        return checkPointHandler.getCheckpoint();
    }

}
