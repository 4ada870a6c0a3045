/*
 * Models a pipeline node that filters an outer input by IN or NOT IN against an inner input, and
 * holds its JSON-bound settings in a nested Properties object made of inner ports and their column
 * conditions. preConfigure wires two parents as ports P0 (outer) and P1 (inner) and builds the
 * input columns; configure fills Properties with one inner port holding one condition;
 * postConfigure passes the non-excluded inputs through as outputs. resolveReferences then turns
 * the stored port ids and column names into linked nodes and entities, which the getters,
 * setEntitiesUsedFromParent and the checksum read afterwards.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.InNotInContext;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

public class InNotInNode extends PipelineNode implements NodeConfig<InNotInContext> {
    private static final String PROPERTIES_KEY = "properties";

    /**
     * A regex for a literal question mark, used to split the predicate into operator tokens.
     */
    public static final String DELIMITER = "\\?";

    public enum SubqueryOperator {
        IN, NOT_IN;

        @Override
        public String toString(){
            // NOT_IN renders as "NOT IN" with a space, the same spelling that exists accepts.
            return equals(IN) ? "IN" : "NOT IN";
        }

        /**
         * Case-insensitive, so "not in" and "In" both match.
         */
        public static boolean exists(String stmt){
            return stmt.equalsIgnoreCase("IN")
                    || stmt.equalsIgnoreCase("NOT IN");
        }
    }

    public enum LogicalOperator {
        AND;

        public static boolean exists(String operator){
            return operator.equalsIgnoreCase("AND");
        }
    }

    /**
     * One column pairing between the outer and inner inputs, read from JSON by column name; the
     * entity fields stay unset until resolveReferences runs.
     */
    public static class Condition {
        private static final String OUTER_COLUMN_NAME_KEY = "outer_column_name";
        private static final String INNER_COLUMN_NAME_KEY = "inner_column_name";

        @JsonProperty(OUTER_COLUMN_NAME_KEY)
        private String outerColumnName;
        @JsonProperty(INNER_COLUMN_NAME_KEY)
        private String innerColumnName;
        @JsonIgnore
        private Entity innerEntity;
        @JsonIgnore
        private Entity outerEntity;

        public String getInnerColumnName() {
            return innerColumnName;
        }

        public void setInnerColumnName(String innerColumnName) {
            this.innerColumnName = innerColumnName;
        }

        public String getOuterColumnName() {
            return outerColumnName;
        }

        public void setOuterColumnName(String outerColumnName) {
            this.outerColumnName = outerColumnName;
        }

        /**
         * Both names are looked up among this node's input entities, which preConfigure builds
         * from the outer and the inner parent.
         */
        public void resolveReferences(Validator validator, InNotInNode node) {
            innerEntity = node.getInputEntityByName(innerColumnName);
            outerEntity = node.getInputEntityByName(outerColumnName);
        }

        @Override
        public int hashCode() {
            // Combines as outer + 31 * inner, so swapping the two column names generally changes
            // the hash.
            return AwbUtil.hashCode(outerColumnName) +
                    31 * AwbUtil.hashCode(innerColumnName);
        }
    }

    /**
     * One inner input, given by its port id, with the column conditions that tie it to the outer
     * input.
     */
    public static class InnerPort {
        private static final String INNER_PORT_ID_KEY = "inner_port_id";
        private static final String CONDITIONS_KEY = "conditions";

        @JsonProperty(INNER_PORT_ID_KEY)
        private String innerPortId;

        @JsonProperty(CONDITIONS_KEY)
        private List<Condition> conditions;

        @JsonIgnore
        private PipelineNode innerTable;

        public String getInnerPortId() {
            return innerPortId;
        }

        public void setInnerPortId(String innerPortId) {
            this.innerPortId = innerPortId;
        }

        public PipelineNode getInnerTable() {
            return innerTable;
        }

        public void setInnerTable(PipelineNode innerTable) {
            this.innerTable = innerTable;
        }

        public List<Condition> getConditions() {
            return conditions;
        }

        public void setConditions(List<Condition> conditions) {
            this.conditions = conditions;
        }

        /**
         * Resolves every condition before the port, so conditions must be non-null; innerTable is
         * set only when checkState reports the port as mapped, otherwise it keeps its previous
         * value.
         */
        private void resolveReferences(Validator validator, InNotInNode node) {
            for (Condition condition: this.conditions) {
                condition.resolveReferences(validator, node);
            }

            if(validator.checkState(node.getPort(innerPortId) != null,
                    INNER_PORT_ID_KEY, "Unmapped Port Used", Severity.HIGH)) {
                this.innerTable = node.getPort(this.innerPortId).getLinkedNode();
            }
        }

        @Override
        public int hashCode() {
            // Condition hashes are summed, so reordering the conditions leaves the hash unchanged.
            return AwbUtil.hashCode(innerPortId) + 31 *
                    (conditions == null ? 0 : conditions
                            .stream().mapToInt(i -> i.hashCode())
                            .sum());
        }
    }

    public static class Properties {
        private static final String OUTER_PORT_ID = "outer_port_id";
        private static final String PREDICATE_KEY = "expression";
        private static final String TYPE_KEY = "type";
        private static final String INNER_PORTS_KEY = "inner_ports";

        @JsonProperty(OUTER_PORT_ID)
        private String outerPortId;

        @JsonIgnore
        private PipelineNode outerTable;

        @JsonProperty(PREDICATE_KEY)
        private String predicate;

        /**
         * Package-private, unlike the other fields, so the enclosing node can reach it as well.
         */
        @JsonProperty(TYPE_KEY)
        SubqueryOperator type;

        @JsonProperty(INNER_PORTS_KEY)
        private List<InnerPort> innerPorts;

        @JsonIgnore
        private PipelineNode innerTable;

        @JsonIgnore
        private Entity innerEntity = null;

        @JsonIgnore
        private Entity outerEntity = null;

        public SubqueryOperator getType() {
            return type;
        }

        public void setType(SubqueryOperator type) {
            this.type = type;
        }

        public void setExpression(String predicate){
            this.predicate = predicate;
        }

        public String getOuterPortId() {
            return outerPortId;
        }

        public void setOuterPortId(String outerPortId) {
            this.outerPortId = outerPortId;
        }

        public List<InnerPort> getInnerPorts() {
            return innerPorts;
        }

        public void setInnerPorts(List<InnerPort> innerPorts) {
            this.innerPorts = innerPorts;
        }

        /**
         * Pops one '(' for each ')', so a closing parenthesis with nothing open fails at once:
         * ")(" returns false although the counts match, while "(x)" returns true.
         */
        private boolean isPredicateBalanced() {
            Deque<Character> stack = new ArrayDeque<>();
            char L_PAREN = '(';
            char R_PAREN = ')';

            for (int i = 0; i < predicate.length(); ++i) {
                if(predicate.charAt(i) == L_PAREN) {
                    stack.push(L_PAREN);
                } else if(predicate.charAt(i) == R_PAREN) {
                    if(stack.poll() == null) {
                        return false;
                    }
                }
            }
            // Anything still on the stack is an unclosed '(' and makes the predicate unbalanced.
            return stack.isEmpty();
        }

        /**
         * Collects messages instead of stopping at the first problem, so all predicate errors come
         * back together.
         */
        private List<String> resolvePredicate() {
            List<String> errorAggregator = Lists.newArrayList();
            if(!isPredicateBalanced()) {
                errorAggregator.add("Unbalanced parenthesis.");
            }

            // Parentheses become spaces before the split, so "(IN)?AND?(NOT IN)" yields the tokens
            // IN, AND and NOT IN after trimming.
            String[] predicateOperators = predicate
                    .replaceAll("\\)|\\(", " ")
                    .split(DELIMITER);
            int numberOfOperators = 0;
            for (String operator: predicateOperators) {
                operator = operator.trim();

                // Blank pieces, such as those left by "??" or a trailing '?', are skipped and not
                // counted.
                if(!operator.isEmpty()) {
                    ++numberOfOperators;
                } else {
                    continue;
                }

                if (!SubqueryOperator.exists(operator) && !LogicalOperator.exists(operator)){
                    errorAggregator.add("Unidentified expression: " + operator + ".");
                }
            }

            // Operators alternate with AND, so n subqueries give 2n - 1 tokens: three tokens give
            // (3 + 1) / 2 = 2 inner ports, and one token gives 1.
            if (innerPorts.size() != (numberOfOperators + 1) / 2) {
                errorAggregator.add("Mismatch between number of innertables and predicate expressions");
            }
            return errorAggregator;
        }

        /**
         * Needs at least one inner port, and its first port needs at least one condition, or the
         * get(0) calls below throw.
         */
        private void resolveReferences(Validator validator, JobContext jobContext, InNotInNode node) {
            for (InnerPort innerPort: innerPorts) {
                innerPort.resolveReferences(validator, node);
            }

            // Like the inner ports, the outer port is checked first, so an unmapped
            // outer_port_id is reported rather than failing here.
            if(validator.checkState(node.getPort(outerPortId) != null,
                    OUTER_PORT_ID, "Unmapped Port Used", Severity.HIGH)) {
                this.outerTable = node.getPort(outerPortId).getLinkedNode();
            }

            /* TODO: only supporting one innertable */
            this.innerTable = innerPorts.get(0).getInnerTable();
            innerPorts.get(0).getInnerPortId();
            // With a null or empty predicate resolution stops here, so innerEntity and outerEntity
            // stay null.
            if(!validator.checkNotNullAndNotEmpty(this.predicate, PREDICATE_KEY))
                return;

            this.innerEntity = innerPorts.get(0).getConditions()
                    .get(0).innerEntity;
            this.outerEntity = innerPorts.get(0).getConditions()
                    .get(0).outerEntity;

            // Reports a condition whose column name matched no input entity, keyed by that
            // condition's JSON field.
            validator.checkNotNull(innerEntity, Condition.INNER_COLUMN_NAME_KEY);
            validator.checkNotNull(outerEntity, Condition.OUTER_COLUMN_NAME_KEY);
        }

        private long getChecksum() {
            // Uses the same 31 multiplier on each of the last three terms rather than raising its
            // power, so this is a plain weighted sum.
            return AwbUtil.hashCode(outerPortId) +
                    31 * AwbUtil.hashcodeForEnums(type) +
                    31 * AwbUtil.hashCode(predicate) +
                    31 * (innerPorts == null ? 0 : innerPorts
                            .stream().mapToInt(i -> i.hashCode())
                            .sum());
        }
    }

    @JsonProperty(PROPERTIES_KEY)
    private Properties properties;

    /**
     * These getters read Properties directly and throw if properties is null; the table and entity
     * values are only filled after resolveReferences.
     */
    public PipelineNode getOuterTable() {
        return properties.outerTable;
    }

    public PipelineNode getInnerTable() {
        return properties.innerTable;
    }

    public Entity getInnerEntity() {
        return properties.innerEntity;
    }

    public Entity getOuterEntity() {
        return properties.outerEntity;
    }

    public String getPredicate() {
        return properties.predicate;
    }


    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        // A missing properties block is reported and nested resolution is skipped, since every
        // later step dereferences it.
        if(!validator.checkNotNull(this.properties, PROPERTIES_KEY)){
            return;
        }

        // Nested checks run between checkingField and fieldChecked for the properties key, so the
        // two calls must stay paired around them.
        validator.checkingField(PROPERTIES_KEY);
        properties.resolveReferences(validator, jobContext, this);
        validator.fieldChecked();
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public SubqueryOperator getType(){
        return properties.getType();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public long getChecksum() {
        // Long arithmetic combines the base checksum with the properties checksum; properties must
        // be set.
        return super.getChecksum() + 31L * properties.getChecksum();
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // Relies on resolveReferences having set every condition's entities and the inner and
        // outer tables, or this throws on null. Each condition marks both entities as used here
        // and the entities they reference as used outputs of the inner and outer parents.
        properties.innerPorts.forEach(innerPort -> {
            innerPort.getConditions().forEach( condition -> {
                this.inputEntitiesUsed.add(condition.innerEntity);
                this.inputEntitiesUsed.add(condition.outerEntity);

                innerPort.innerTable.outputEntitiesUsed.add(condition.innerEntity.getReferencedEntity());
                properties.outerTable.outputEntitiesUsed.add(condition.outerEntity.getReferencedEntity());
            });
        });
    }

    public String getOuterPortId(){
        return properties.getOuterPortId();
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    @Override
    public void preConfigure(InNotInContext context) {
        // Parent order matters: index 0 is the outer input and index 1 the inner one.
        Preconditions.checkState(context.getParents().size() == 2, "InNotIn node requires twon inputs");
        PipelineNode outerNode = (PipelineNode) context.getParents().get(0);
        PipelineNode innerNode = (PipelineNode) context.getParents().get(1);

        Preconditions.checkNotNull(context.getNodeId(), "Node id can not be null");
        // The node id is formatted with %d, so a node id of 7 gives the id "IN_NOTIN_7" and the
        // name "In_NotIn7".
        setId(String.format("%s_%d", "IN_NOTIN", context.getNodeId()));
        setName("In_NotIn" + context.getNodeId());

        Port outer_input_port = ColumnUtils.getPort("P0", outerNode);
        addInputPort(outer_input_port.getId(), outer_input_port);

        Port inner_input_port = ColumnUtils.getPort("P1", innerNode);
        addInputPort(inner_input_port.getId(), inner_input_port);

        // Outer columns come first and keep their given names, referenced through the port.
        setInputEntities(outerNode
                .getOutputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), outerNode, this, Entity.Mapping.REFERENCE_TYPE.PORT))
                .collect(Collectors.toList())
        );

        List<Entity> inputColumns = Lists.newArrayList();

        // Inner columns are named through getRenamedName with the context's alias map and then
        // appended after the outer ones, so the input list holds the outer columns followed by the
        // inner ones.
        innerNode
                .getOutputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(
                        getRenamedName(
                                this,
                                innerNode,
                                i.getGivenName(),
                                context.getNodeToAliasMap()
                        ),
                        i.getGivenName(),
                        true,
                        innerNode,
                        this,
                        Entity.Mapping.REFERENCE_TYPE.PORT,
                        false)).forEach(inputColumns::add);

        appendInputEntities(inputColumns);
    }

    @Override
    public void configure(InNotInContext context) {
        // Applies the same two-parent ordering as preConfigure; configure replaces any existing
        // Properties wholesale.
        Preconditions.checkState(context.getParents().size() == 2, "InNotIn node requires two inputs");
        PipelineNode outerNode = (PipelineNode) context.getParents().get(0);
        PipelineNode innerNode = (PipelineNode) context.getParents().get(1);
        Properties properties = new Properties();

        properties.setOuterPortId(getPortIDFromParentNodeID(outerNode.getId()));

        Preconditions.checkNotNull(context.getType(), "InNotIn node type is missing");
        String type = context.getType().toUpperCase();
        // Any type other than "IN" after upper-casing becomes NOT_IN: "in" gives IN, "not in"
        // gives NOT_IN, and so does any unrecognised word.
        SubqueryOperator subqueryOperator = type.equals("IN") ? SubqueryOperator.IN : SubqueryOperator.NOT_IN;
        properties.setType(subqueryOperator);

        Preconditions.checkNotNull(context.getOuterColumn(), "Outer column can not be null");
        String outerColumn = context.getOuterColumn();
        Preconditions.checkNotNull(context.getInnerColumn(), "Inner column can not be null");
        String innerColumn = context.getInnerColumn();

        // Uses the upper-cased type text, so outer column a, type "not in" and inner column b give
        // "a NOT IN b" before formatString runs.
        String expression = String.format("%s %s %s", outerColumn, type, innerColumn);
        properties.setExpression(context.getSqlConverterUtils().formatString(expression, false));

        InnerPort innerPort = new InnerPort();
        innerPort.setInnerPortId(getPortIDFromParentNodeID(innerNode.getId()));

        Condition condition = new Condition();
        condition.setInnerColumnName(innerColumn);
        condition.setOuterColumnName(outerColumn);

        // Builds exactly one inner port with one condition, which matches the single-inner-table
        // handling in resolveReferences.
        innerPort.setConditions(Lists.newArrayList(condition));
        properties.setInnerPorts(Lists.newArrayList(innerPort));

        setProperties(properties);
    }

    @Override
    public void postConfigure(InNotInContext context) {
        // Reads the input entities built in preConfigure, so that must have run first; every
        // non-excluded input, outer or inner, becomes an output referencing this node's input.
        setOutputEntities(getInputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), this, this, Entity.Mapping.REFERENCE_TYPE.INPUT))
                .collect(Collectors.toList())
        );
    }
}
