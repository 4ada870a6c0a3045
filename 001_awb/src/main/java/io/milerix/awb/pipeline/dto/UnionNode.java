/*
 * Models a union step in a job pipeline: it merges rows from several parent nodes, with one output
 * column per derivation and one input column per parent on each derivation. During migration,
 * preConfigure and configure run once per parent, and the left parent's call creates the id, name,
 * properties and derivations. postConfigure then builds the output columns. During validation,
 * Properties.resolveReferences checks the node and fills outputEntitiesUnionMap, which maps each
 * output entity to the input entity each parent feeds it. setEntitiesUsedFromParent and
 * getUnionNodeInputEntity read that map, so they depend on validation having run first.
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
import io.milerix.awb.sdk.migrator.impl.UnionContext;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnionNode extends PipelineNode implements NodeConfig<UnionContext> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnionNode.class);

    public static enum UnionType {ALL, DISTINCT}

    /**
     * Returns the id of the first derivation that has an input column whose name matches
     * case-insensitively; null only when there are no derivations at all. If no derivation
     * matches, get(0) on the empty list throws, so callers must pass a name that some derivation
     * uses.
     */
    public static String getDerivationIdFromName(UnionNode node, String name) {

        List<Derivation<CustomAttributes>> derivations = node.getProperties().getDerives();
        if(derivations == null) return null;

        return derivations
                .stream()
                .filter(d -> d.getCustomAttributes().getInputColumns().stream().map(c -> c.getInputPortColumnName())
                        .anyMatch(c -> c.equalsIgnoreCase(name)))
                .map(d -> d.getId())
                .collect(Collectors.toList())
                .get(0);

    }

    /**
     * One parent's contribution to a derivation: the input port it comes through and the column
     * name on that port.
     */
    public static class InputColumn {
        private static final String PORT_ID_KEY = "port_id";
        private static final String COLUMN_NAME_KEY = "column_name";

        @JsonProperty(PORT_ID_KEY)
        protected String portId;
        @JsonProperty(COLUMN_NAME_KEY)
        protected String inputPortColumnName;

        public String getPortId() {
            return portId;
        }

        public void setPortId(String portId) {
            this.portId = portId;
        }

        public String getInputPortColumnName() {
            return inputPortColumnName;
        }

        public void setInputPortColumnName(String inputPortColumnName) {
            this.inputPortColumnName = inputPortColumnName;
        }

        /**
         * Both checks are recorded at LOW severity and neither stops the other. The message uses
         * the port's name when the port resolves and falls back to the raw port id otherwise.
         */
        public void resolveReferences(Validator validator, PipelineNode node, JobContext jobContext) {
            validator.checkState(node.getListOfInputPorts().contains(this.getPortId()), PORT_ID_KEY, "Port used in input columns not found", Severity.LOW);
            Port port = node.getPort(this.getPortId());
            validator.checkState(node.getInputEntityByName(this.getInputPortColumnName()) != null, COLUMN_NAME_KEY, String.format("%s is not mapping to port %s"
                    , this.getInputPortColumnName(), port == null ? this.getPortId() : port.getName()), Severity.LOW);
        }

        @Override
        public int hashCode() {
            return AwbUtil.hashCode(portId) + 31 * AwbUtil.hashCode(inputPortColumnName);
        }
    }

    /**
     * Input columns of one union derivation, with one entry per parent in the order configure
     * appended them.
     */
    public static class CustomAttributes {
        private static final String INPUT_COLUMNS_KEY = "input_columns";

        @JsonProperty(INPUT_COLUMNS_KEY)
        protected List<InputColumn> inputColumns;

        public void resolveReferences(Validator validator, PipelineNode node, JobContext jobContext) {
            validator.checkNotNullAndNotEmpty(INPUT_COLUMNS_KEY, inputColumns);
            validator.checkList(inputColumns, INPUT_COLUMNS_KEY
                    , c -> c.resolveReferences(validator, node, jobContext));
        }

        @Override
        public int hashCode() {
            // Summing makes the result independent of column order, and a null list hashes to 0.
            return inputColumns == null ? 0 : inputColumns.stream().mapToInt(i -> i.hashCode()).sum();
        }

        public List<InputColumn> getInputColumns() {
            return inputColumns;
        }

        public void setInputColumns(List<InputColumn> inputColumns) {
            this.inputColumns = inputColumns;
        }

    }

    /**
     * Union settings: the union type, the input port ids taking part, and the derivations that
     * define the output columns.
     */
    public static class Properties {
        private static final String UNION_TYPE_KEY = "union_type";
        private static final String UNION_PORTS_KEY = "union_ports";
        private static final String DERIVATIONS_KEY = "derivations";

        @JsonProperty(UNION_TYPE_KEY)
        private UnionType unionType;
        @JsonProperty(UNION_PORTS_KEY)
        protected List<String> unionPorts;
        @JsonProperty(DERIVATIONS_KEY)
        protected List<Derivation<CustomAttributes>> derives;

        /**
         * Filled by resolveReferences: output entity to (parent node id to the input entity that
         * parent feeds it). For example, output "id" built from column a on a port linked to node
         * X and column b on a port linked to node Y maps to {X: a, Y: b}.
         */
        @JsonIgnore
        private Map<Entity, Map<String, Entity>> outputEntitiesUnionMap = new HashMap<>();

        public List<Derivation<CustomAttributes>> getDerives() {
            return derives;
        }

        /**
         * The null checks only record problems, so execution continues past them. The rest is
         * skipped unless the DAG shows more than one incoming node.
         */
        private void resolveReferences(Validator validator, UnionNode node, JobContext jobContext) {

            validator.checkNotNull(unionType, UNION_TYPE_KEY);
            validator.checkNotNull(unionPorts, UNION_PORTS_KEY);

            List<PipelineNode> incomingNodes = jobContext.getPipelineNodeDag().getIncomingNodes(node);
            if (!validator.checkState(incomingNodes.size() > 1, "Wrong number of input nodes"))
                return;

            validator.checkList(derives, DERIVATIONS_KEY,
                    c -> c.getCustomAttributes().resolveReferences(validator, node, jobContext), Severity.LOW);

            // Unlike the validator checks, this throws IllegalStateException and aborts validation
            // when fewer than two union ports are listed.
            Preconditions.checkState(unionPorts.size() > 1, "Union Node must have multiple parent nodes");

            // With derivations, each one must have the same number of input columns, one per
            // parent. Without them, derives becomes an empty list so later code can iterate
            // without a null check.
            if (derives != null && derives.size() > 0) {

                int schemaLength = derives.get(0).getCustomAttributes().getInputColumns().size();
                derives.forEach(derive -> Preconditions.checkState(schemaLength == derive.getCustomAttributes()
                        .getInputColumns().size(), "Schema for Union should be of same length from all parent nodes"));
                node.getOutputEntities().forEach(c -> {
                    Map<String, Entity> o = new HashMap<>();

                    // Only output entities whose referenced entity is a derivation with custom
                    // attributes get an entry in the map; others are left out.
                    Derivation derivation = (Derivation) c.getReferencedEntity();
                    if (derivation != null) {
                        CustomAttributes customAttributes = (CustomAttributes) derivation.getCustomAttributes();
                        if (customAttributes != null) {
                            customAttributes.getInputColumns().forEach(inputColumn -> {
                                Port port = node.getPort(inputColumn.getPortId());
                                // A missing port is already reported by the input column's check.
                                if (port == null) return;
                                PipelineNode unionNode = port.getLinkedNode();
                                // Keyed by the id of the node linked to the port, which is the
                                // parent id that setEntitiesUsedFromParent later looks up.
                                o.put(unionNode.getId(), node.getInputEntityByName(inputColumn.getInputPortColumnName()));
                            });
                            outputEntitiesUnionMap.put(c, o);
                        }
                    }
                });
            } else
                derives = Lists.newArrayListWithCapacity(0);

        }

        public void setUnionType(UnionType type) {
            this.unionType = type;
        }

        public List<String> getUnionPorts() {
            return unionPorts;
        }

        public void setUnionPorts(List<String> unionPorts) {
            this.unionPorts = unionPorts;
        }

        /**
         * Expects derives to be non-null; resolveReferences replaces a missing list with an empty
         * one.
         */
        private long getChecksum() {
            return derives.stream().mapToLong(i -> 31 * i.getChecksum()).sum();
        }
    }

    /**
     * A missing list yields a fresh empty list that is not stored, so adding to the result does
     * not change the properties.
     */
    public List<Derivation<CustomAttributes>> getPropertyDerives() {
        return properties.derives == null ? Lists.newArrayList() : properties.derives;
    }

    public void setPropertyDerives(List<Derivation<CustomAttributes>> derivations) {
        this.properties.derives = derivations;
    }

    /**
     * Registers each derivation by id so getPropertyEntityById can find it. Only derivations
     * present at this call are registered; setPropertyDerives does not update idEntityMap.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
        for (Entity entity : getPropertyDerives())
            addEntityToMap(idEntityMap, entity.getId(), entity);
    }

    public Properties getProperties() {
        return properties;
    }

    @JsonIgnore
    private Map<String, Entity> idEntityMap = Maps.newHashMap();

    private UnionNode.Properties properties;

    /**
     * Always a cut point, whatever the properties hold.
     */
    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public long getChecksum() {
        return super.getChecksum() + 31 * properties.getChecksum();
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return idEntityMap.get(id);
    }

    /**
     * For each parent, collects the input entity that parent supplies for every output entity in
     * use and records that set as used from the parent. Each used output entity needs an entry in
     * outputEntitiesUnionMap, so validation must run first.
     */
    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {

        parents.forEach(parent -> {
            Set<Entity> entitySet = new HashSet<>();
            this.outputEntitiesUsed.forEach(c -> {
                Entity inputEntity = this.unionNodeOutputMap().get(c).get(parent.getId());
                entitySet.add(inputEntity);
            });
            setEntitiesUsedFromParent(parent, entitySet);
        });

    }

    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkingField("properties");
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    public UnionType getUnionType() {
        return properties.unionType;
    }

    private Map<Entity, Map<String, Entity>> unionNodeOutputMap() {
        return properties.outputEntitiesUnionMap;
    }

    /**
     * Resolves each union port to its linked node, keeping the order of unionPorts; every listed
     * port id must resolve to a port.
     */
    public List<PipelineNode> getUnionNodes() {
        List<PipelineNode> unionNodes = new ArrayList<>();
        for (String portId : properties.getUnionPorts()) {
            unionNodes.add(getPort(portId).getLinkedNode());
        }
        return unionNodes;
    }

    /**
     * The output entity must be in the union map, and nodeId must be a parent that feeds it.
     */
    public Entity getUnionNodeInputEntity(String nodeId, Entity outputEntity) {
        return unionNodeOutputMap().get(outputEntity).get(nodeId);
    }

    /**
     * Runs once per parent. Only the left parent's call names the node; for example, node id 3
     * gives id "UNION_3" and name "Union_3". Each call adds that parent's input port and appends
     * its non-excluded output columns, renamed through the alias map, as input entities.
     */
    @Override
    public void preConfigure(UnionContext context) {
        PipelineNode parent = (PipelineNode) context.getParents().get(0);
        if(context.isLeftNode()) {
            setId(String.format("%s_%d", "UNION", context.getNodeId()));
            setName("Union_" + context.getNodeId());
        }
        Port input_port = ColumnUtils.getPort("P" + context.getPortId(), parent);
        addInputPort(input_port.getId(), input_port);
        List<Entity> inputColumns = Lists.newArrayList();
        if (getInputEntities() == null)
            inputEntities = Lists.newArrayList();
        parent
                .getOutputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(getRenamedName(this, parent, i.getGivenName(), context.getNodeToAliasMap()), i.getGivenName(), true, parent, this, Entity.Mapping.REFERENCE_TYPE.PORT,
                        false))
                .forEach(inputColumns::add);
        appendInputEntities(inputColumns);
    }

    /**
     * Runs once per parent after preConfigure. The left parent's call creates fresh properties.
     * Each call then appends this parent's port to unionPorts and adds one input column to each
     * derivation.
     */
    @Override
    public void configure(UnionContext context) {
        PipelineNode parent = (PipelineNode) context.getParents().get(0);
        if (context.isLeftNode()) {
            Properties properties = new Properties();
            properties.setUnionPorts(Lists.newArrayList());
            // The test is a case-sensitive search for "all", so "union all" gives ALL and anything
            // without that lowercase text gives DISTINCT.
            if (context.getUnionType().contains(UnionType.ALL.toString().toLowerCase())) {
                properties.setUnionType(UnionType.ALL);
            } else {
                properties.setUnionType(UnionType.DISTINCT);
            }
            setProperties(properties);
        }
        properties.getUnionPorts().add(getPortIDFromParentNodeID(parent.getId()));
        List<Derivation<CustomAttributes>> derivations = getProperties().getDerives();
        // Only the first call finds no derivations. It creates one output derivation per column
        // name, each with an empty input list that the loop below fills.
        if (derivations == null) {
            derivations = Lists.newArrayList();
            for (String column : context.getColumnNames()) {
                Derivation<CustomAttributes> derive = new Derivation<>();
                derive.setDerivationOutputType(Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
                derive.setId(ColumnUtils.getColumnId(column, Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT));
                derive.setDerivationOutputCount(1);
                CustomAttributes customAttribute = new CustomAttributes();
                customAttribute.setInputColumns(Lists.newArrayList());
                derive.setCustomAttributes(customAttribute);
                derivations.add(derive);
            }
            setPropertyDerives(derivations);
        }
        // Pairs derivation i with this parent's column name i. For example, left columns [id,
        // name] and then right columns [key, label] give derivation 0 the inputs id and key. The
        // context must list at least as many column names as there are derivations.
        int i = 0;
        for (Derivation<CustomAttributes> derive : getProperties().getDerives()) {
            CustomAttributes customAttributes = derive.getCustomAttributes();
            InputColumn inputColumn = new InputColumn();
            inputColumn.setPortId(getPortIDFromParentNodeID(parent.getId()));
            inputColumn.setInputPortColumnName(context.getColumnNames().get(i));
            customAttributes.getInputColumns().add(inputColumn);
            ++i;
        }
    }

    /**
     * Each output column takes the name of its derivation's first input column, which is the left
     * parent's column, and refers to the node's own properties.
     */
    @Override
    public void postConfigure(UnionContext context) {
        List<Entity> outputColumns = Lists.newArrayList();
        getProperties().getDerives().forEach(derive -> {
            InputColumn inputColumn = derive.getCustomAttributes().getInputColumns().get(0);
            outputColumns.add(ColumnUtils.getColumn(inputColumn.getInputPortColumnName(), this, this,
                    Entity.Mapping.REFERENCE_TYPE.PROPERTY));
        });
        setOutputEntities(outputColumns);
    }
}
