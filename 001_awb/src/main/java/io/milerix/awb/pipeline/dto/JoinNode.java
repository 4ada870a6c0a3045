/*
 * Models a join step in a data pipeline: one left input port and any number of right ports, each
 * with its own join type and either column-pair conditions or a free SQL expression. Jackson fills
 * the JSON-backed fields, then resolveReferences links the port ids to the upstream nodes and
 * records, per parent node, which parent columns the join conditions read.
 * setEntitiesUsedFromParent turns those records into used-column sets, so it needs
 * resolveReferences to have run first. When the node is built from migrated SQL instead,
 * preConfigure, configure and postConfigure are called in that order for each parent, left parent
 * first.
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
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.JoinContext;
import io.milerix.awb.sql.ExpressionParser;
import io.milerix.awb.sql.ExpressionParserFactory;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinNode extends PipelineNode implements NodeConfig<JoinContext> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JoinNode.class);

    /**
     * One right-hand input of the join; the JSON-backed fields are what the user configured, and
     * the JsonIgnore fields are filled only by resolveReferences.
     */
    public static class RightPort {
        private static final String RIGHT_PORT_ID_KEY = "right_port_id";
        private static final String JOIN_TYPE_KEY = "type";
        private static final String CONDITIONS_KEY = "conditions";
        private static final String MODE_KEY = "mode";
        private static final String JOIN_EXPRESSION_KEY = "expression";

        private static final String CROSS_JOIN_TYPE = "CROSS";

        @JsonProperty(RIGHT_PORT_ID_KEY)
        private String rightPortId;

        /**
         * The upstream node linked to rightPortId; it stays null until resolveReferences runs.
         */
        @JsonIgnore
        private PipelineNode rightTable;

        @JsonProperty(JOIN_TYPE_KEY)
        private String joinType;

        @JsonProperty(CONDITIONS_KEY)
        private List<JoinColumn> joinColumns;

        @JsonProperty(MODE_KEY)
        private PipelineNode.Mode mode;

        @JsonProperty(JOIN_EXPRESSION_KEY)
        @Nullable
        String originalExpression;

        @JsonIgnore
        private ExpressionParser.SubstitutedExpression expression;

        /**
         * Keys are parent pipeline nodes and values are the parent-side entities the join
         * condition reads from each of them; setEntitiesUsedFromParent consumes this map.
         */
        @JsonIgnore
        private Map<PipelineNode, Set<Entity>> expressionColumnsMap;

        /**
         * One equality pair of the basic mode, naming a column from the left port and one from
         * this right port.
         */
        public static class JoinColumn {
            private static final String LEFT_COLUMN_NAME_KEY = "left_column_name";
            private static final String RIGHT_COLUMN_NAME_KEY = "right_column_name";

            @JsonProperty(LEFT_COLUMN_NAME_KEY)
            private String leftColumnName;

            @JsonIgnore
            private Column leftColumn;

            @JsonProperty(RIGHT_COLUMN_NAME_KEY)
            private String rightColumnName;

            @JsonIgnore
            private Column rightColumn;

            public Column getLeftColumn() {
                return leftColumn;
            }

            public void setLeftColumnName(String leftColumnName) {
                this.leftColumnName = leftColumnName;
            }

            public Column getRightColumn() {
                return rightColumn;
            }

            public void setRightColumnName(String rightColumnName) {
                this.rightColumnName = rightColumnName;
            }

            /**
             * Finds each column among the join node's own input entities, matching both the linked
             * port id and the given name without regard to case, so "Id" on port P1 matches "ID"
             * on port p1. A name that matches nothing leaves the field as it was and is reported
             * through the validator. The parent entity the column references is added to the set
             * of that parent, and the set must already exist in expressionColumnsMap.
             */
            private void resolveReferences(Validator validator, PipelineNode pipelineNode, String leftPortId, String rightPortId, PipelineNode leftTable, PipelineNode rightTable, Map<PipelineNode, Set<Entity>> expressionColumnsMap) {

                Optional<Entity> leftColumnOptional = pipelineNode.getInputEntities().stream()
                        .filter(i -> i.getMapping().getLinkedPortId().equalsIgnoreCase(leftPortId))
                        .filter(i -> i.getGivenName().equalsIgnoreCase(leftColumnName))
                        .findFirst();
                if (leftColumnOptional.isPresent()) {
                    this.leftColumn = (Column) leftColumnOptional.get();
                }

                Optional<Entity> rightColumnOptional = pipelineNode.getInputEntities().stream()
                        .filter(i -> i.getMapping().getLinkedPortId().equalsIgnoreCase(rightPortId))
                        .filter(i -> i.getGivenName().equalsIgnoreCase(rightColumnName))
                        .findFirst();
                if (rightColumnOptional.isPresent()) {
                    this.rightColumn = (Column) rightColumnOptional.get();
                }

                if (validator.checkNotNull(leftColumn, LEFT_COLUMN_NAME_KEY)) {
                    expressionColumnsMap.get(leftTable).add(leftTable.getEntityById(leftColumn.getReferencedEntity().getId()));
                }

                if (validator.checkNotNull(rightColumn, RIGHT_COLUMN_NAME_KEY)) {
                    expressionColumnsMap.get(rightTable).add(rightTable.getEntityById(rightColumn.getReferencedEntity().getId()));
                }
            }

            /**
             * Built from the two names only, so it can be computed before resolution; swapping the
             * left and right names changes it.
             */
            private long getChecksum() {
                return AwbUtil.hashCode(this.leftColumnName)
                        + 31 * AwbUtil.hashCode(this.rightColumnName);
            }
        }

        public PipelineNode.Mode getMode() {
            return this.mode;
        }

        public void setMode(PipelineNode.Mode mode) {
            this.mode = mode;
        }

        /**
         * ADVANCED mode yields the translated text, or "" if resolveReferences has not translated
         * it yet; any other mode yields the raw text, which may be null.
         */
        public String getExpression() {
            return PipelineNode.Mode.ADVANCED.equals(this.mode)
                    ? (this.expression != null ? this.expression.get() : "")
                    : this.originalExpression;
        }

        @Nullable
        public String getOriginalExpression() {
            return this.originalExpression;
        }

        /**
         * Sets only the raw text; the translated form is rebuilt on the next resolveReferences.
         */
        public void setExpression(String expression) {
            this.originalExpression = expression;
        }

        public PipelineNode getRightTable() {
            return this.rightTable;
        }

        public String getRightPortId() {
            return this.rightPortId;
        }

        public void setRightPortId(String rightPortId) {
            this.rightPortId = rightPortId;
        }

        public String getJoinType() {
            return this.joinType;
        }

        public void setJoinType(String type) {
            this.joinType = type;
        }

        public List<JoinColumn> getJoinColumns() {
            return this.joinColumns;
        }

        public void setJoinColumns(List<JoinColumn> joinColumns) {
            this.joinColumns = joinColumns;
        }

        /**
         * A null rightPortId throws at once, while a port that links to no node is only reported,
         * after which nothing else on this port is resolved. CROSS joins skip the conditions
         * completely. ADVANCED mode reads the expression and never looks at joinColumns. Any other
         * mode, including a null mode after it has been reported, resolves joinColumns.
         */
        private void resolveReferences(Validator validator, JoinNode pipelineNode, String leftPortId, PipelineNode leftTable, ExpressionParser expressionParser) {
            Preconditions.checkNotNull(this.rightPortId, AwbUtil.prepareErrorMessageForNullValue(RIGHT_PORT_ID_KEY));
            this.rightTable = pipelineNode.getPort(this.rightPortId).getLinkedNode();
            if (!validator.checkNotNull(rightTable, RIGHT_PORT_ID_KEY)) {
                return;
            }
            validator.checkNotNullAndNotEmpty(this.joinType, JOIN_TYPE_KEY);
            // Rebuilt on every call, so resolving again does not carry over columns from an
            // earlier condition.
            this.expressionColumnsMap = Maps.newHashMap();

            // Cross joins take no condition, so any configured columns or expression are dropped
            // and the map stays empty.
            if (CROSS_JOIN_TYPE.equalsIgnoreCase(this.joinType)) {
                this.joinColumns = Lists.newArrayListWithCapacity(0);
                this.expression = null;
                return;
            }

            validator.checkNotNull(this.mode, MODE_KEY);

            if (Mode.ADVANCED.equals(mode)) {
                validator.checkNotNullAndNotEmpty(this.originalExpression, JOIN_EXPRESSION_KEY);
                // The translated expression is what getExpression returns in ADVANCED mode.
                // originalExpression keeps the text exactly as given, for serialization; the
                // checksum hashes the translated one, with the values of the pipeline parameters.
                this.expression = expressionParser.translateExpressionWithInputNames(this.originalExpression);
                Map<PipelineNode, Set<Entity>> expressionEntities = expressionParser.getExpressionEntities();

                // The parser groups the entities it found by node; the entries under the join node
                // itself are its input columns, and each one is mapped back to the parent entity
                // it references and filed under that entity's owner node.
                expressionEntities.get(pipelineNode).stream().forEach(e -> {

                    Entity referencedEntity = e.getReferencedEntity();

                    Preconditions.checkNotNull(referencedEntity, "Input entity %s not mapped", e.getGivenName());

                    if (!expressionColumnsMap.containsKey(referencedEntity.ownerNode)) {
                        expressionColumnsMap.put(referencedEntity.ownerNode, Sets.newHashSet());
                    }

                    expressionColumnsMap.get(referencedEntity.ownerNode).add(e.getReferencedEntity());
                });

                // ADVANCED mode returns here, so joinColumns is neither validated nor resolved in
                // that mode.
                return;

            } else {
                // Both sets are made in advance because JoinColumn.resolveReferences adds to them
                // without creating them.
                this.expressionColumnsMap.put(leftTable, Sets.newHashSet());
                this.expressionColumnsMap.put(this.rightTable, Sets.newHashSet());
            }

            validator.checkList(this.joinColumns, CONDITIONS_KEY, joinColumn -> joinColumn.resolveReferences(validator, pipelineNode, leftPortId, this.rightPortId, leftTable, this.rightTable, this.expressionColumnsMap));
        }

        /**
         * The condition checksums are added together, so reordering the conditions leaves the
         * result unchanged; mode, join type and expression each carry the same factor 31.
         */
        private long getChecksum() {
            return AwbUtil.hashCode(this.rightPortId)
                    + 31 * AwbUtil.hashcodeForEnums(this.mode)
                    + 31 * AwbUtil.hashCode(this.joinType)
                    + 31 * AwbUtil.hashCode(this.expression != null ? this.expression.get() : this.originalExpression)
                    + 31 * (this.joinColumns == null ? 0 : this.joinColumns.stream().mapToLong(i -> 31 * i.getChecksum()).sum());
        }
    }

    /**
     * Join settings read from the node's JSON properties; leftTable and broadcastPortIds are
     * derived and stay null until resolveReferences runs.
     */
    public static class Properties {
        private static final String LEFT_PORT_ID_KEY = "left_port_id";
        private static final String RIGHT_PORTS_KEY = "right_ports";
        private static final String BROADCAST_JOIN_KEY = "enabled_broadcast_join_ports";

        @JsonProperty(LEFT_PORT_ID_KEY)
        private String leftPortId;

        @JsonIgnore
        private PipelineNode leftTable;

        @JsonProperty(RIGHT_PORTS_KEY)
        private List<RightPort> rightTables;

        /**
         * Port ids as given in JSON; broadcastPortIds holds the ids of the nodes those ports link
         * to.
         */
        @JsonProperty(BROADCAST_JOIN_KEY)
        private List<String> broadcastPorts;

        @JsonIgnore
        private List<String> broadcastPortIds;

        public void setLeftPortId(String leftPortId) {
            this.leftPortId = leftPortId;
        }

        public void setRightTables(List<RightPort> rightTables) {
            this.rightTables = rightTables;
        }

        public void setBroadcastPorts(List<String> broadcastPorts) {
            this.broadcastPorts = broadcastPorts;
        }

        public List<String> getBroadcastPorts() {
            return this.broadcastPorts;
        }

        /**
         * A null left port id throws, and a left port with no linked node ends resolution before
         * the right ports are touched. All right ports share one expression parser made for this
         * join node.
         */
        private void resolveReferences(Validator validator, JoinNode pipelineNode, JobContext jobContext) {
            Preconditions.checkNotNull(this.leftPortId, AwbUtil.prepareErrorMessageForNullValue(LEFT_PORT_ID_KEY));
            this.leftTable = pipelineNode.getPort(this.leftPortId).getLinkedNode();
            if (!validator.checkNotNull(leftTable, "left_port_id")) {
                return;
            }

            ExpressionParser expressionParser = ExpressionParserFactory.getParser(pipelineNode, jobContext);

            validator.checkList(this.rightTables, RIGHT_PORTS_KEY, rightTable -> rightTable.resolveReferences(validator, pipelineNode, this.leftPortId, this.leftTable, expressionParser));

            // A missing broadcast list becomes empty, so getBroadcastPorts returns an empty list
            // rather than null after resolution.
            this.broadcastPorts = this.broadcastPorts == null ? Lists.newArrayList() : this.broadcastPorts;

            // Each broadcast port id is turned into the id of its upstream node, for example port
            // "P2" linked to node "SRC_A" gives "SRC_A".
            this.broadcastPortIds = this.broadcastPorts.stream().map(x -> pipelineNode.getPort(x).getLinkedNode().getId()).collect(Collectors.toList());
        }

        /**
         * Covers the left port and the right ports only; broadcast ports do not change the
         * checksum.
         */
        private long getChecksum() {
            return AwbUtil.hashCode(this.leftPortId) + 31 * (this.rightTables == null ? 0 : this.rightTables.stream().mapToLong(i -> 31 * i.getChecksum()).sum());
        }
    }

    private Properties properties;

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * The accessors read through properties, so calling them before setProperties or configure for
     * the left node throws a NullPointerException.
     */
    public PipelineNode getLeftTable() {
        return this.properties.leftTable;
    }

    public String getLeftPort() {
        return this.properties.leftPortId;
    }

    public List<RightPort> getRightPorts() {
        return this.properties.rightTables;
    }

    public List<String> getBroadcastPortIds() {
        return this.properties.broadcastPortIds;
    }

    /**
     * The checkingField and fieldChecked calls bracket the nested checks, so problems found there
     * are reported under the "properties" field.
     */
    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkingField("properties");
        this.properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    @Override
    public long getChecksum() {
        // Adds the join settings to the base checksum, so changing a join condition changes the
        // node checksum.
        return super.getChecksum() + 31 * this.properties.getChecksum();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    /**
     * The parents argument is not read; the parent nodes come from the expressionColumnsMap keys
     * built during resolveReferences.
     */
    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // Maps each referenced parent entity id to the join's own input entity, so parent columns
        // found by the condition can be reported as the join's input columns.
        Map<String, Entity> inputToRefMap = Maps.newHashMap();
        this.getInputEntities().forEach(entity -> {

            inputToRefMap.put(entity.getReferencedEntity().getId(), entity);
        });

        this.properties.rightTables.forEach(rightTable -> {

            rightTable.expressionColumnsMap.forEach((pipelineNode, column) -> {
                // Empty sets are skipped, which covers cross joins and basic-mode tables whose
                // conditions matched no column.
                if (!column.isEmpty()) {
                    this.setEntitiesUsedFromParent(pipelineNode,
                            column.stream().map(i -> inputToRefMap.get(i.getId())).collect(Collectors.toSet()));
                }

            });
        });
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    @Override
    public void preConfigure(JoinContext context) {
        // Only the first parent in the context is used on each call; each parent of the join is
        // passed in its own call.
        Preconditions.checkNotNull(context.getParents(), "Parent list can not be null for join node");
        PipelineNode parent = (PipelineNode) context.getParents().get(0);
        // Only the left parent names the node; for a node id of 3 the id becomes "JOIN_3" and the
        // name "Join_3".
        if (context.isLeftNode()) {
            Preconditions.checkNotNull(context.getNodeId(), "Join node id can not be null");
            setId(String.format("%s_%d", "JOIN", context.getNodeId()));
            setName("Join_" + context.getNodeId());
        }
        // The parent's port is looked up as "P" plus the port id, so port id 2 becomes "P2".
        Port input_port = ColumnUtils.getPort("P" + context.getPortId(), parent);
        addInputPort(input_port.getId(), input_port);

        // Created lazily, because each parent's call appends to the same list.
        if (getInputEntities() == null) inputEntities = Lists.newArrayList();

        List<Entity> inputColumns = Lists.newArrayList();
        // Each non-excluded parent output becomes an input column linked through the port, and its
        // name may be changed by the node-to-alias map so that names from different parents can be
        // told apart.
        parent.getOutputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(getRenamedName(this, parent, i.getGivenName(), context.getNodeToAliasMap()), i.getGivenName(), parent, this, Entity.Mapping.REFERENCE_TYPE.PORT))
                .forEach(inputColumns::add);
        appendInputEntities(inputColumns);
    }

    @Override
    public void configure(JoinContext context) {
        PipelineNode parent = (PipelineNode) context.getParents().get(0);
        // The left parent must be configured first, because it creates the Properties object that
        // later right-port calls add to through getRightPorts.
        if(context.isLeftNode()){
            Properties properties = new Properties();
            properties.setLeftPortId(getPortIDFromParentNodeID(parent.getId()));
            properties.setRightTables(Lists.newArrayList());
            properties.setBroadcastPorts(Lists.newArrayList());
            setProperties(properties);
        } else{
            // A right parent without a join type fails at once rather than at validation time.
            Preconditions.checkNotNull(context.getJoinType(), "Join type can not be null");
            RightPort rightPort = new RightPort();
            rightPort.setJoinType(context.getJoinType());
            rightPort.setRightPortId(getPortIDFromParentNodeID(parent.getId()));
            // Without a join condition the expression stays null; resolveReferences later reports
            // it unless the type is CROSS.
            if(context.getJoinCondition() != null)
                rightPort.setExpression(context.getSqlConverterUtils().formatString(context.getJoinCondition(), false));
            // Migrated joins always use a free-text condition, so they are resolved through the
            // expression parser and not through joinColumns.
            rightPort.setMode(Mode.ADVANCED);
            getRightPorts().add(rightPort);
        }
    }

    @Override
    public void postConfigure(JoinContext context) {
        if (getOutputEntities() == null)
            setOutputEntities(Lists.newArrayList());

        List<Entity> outputColumns = Lists.newArrayList();
        getInputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .filter(i -> !getOutputEntities().stream().map(column -> column.getGivenName()).collect(Collectors.toList()).contains(i.getGivenName()))
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), this, this, Entity.Mapping.REFERENCE_TYPE.INPUT))
                .forEach(outputColumns::add);
        appendOutputEntities(outputColumns);
    }
}
